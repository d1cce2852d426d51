package com.velnerio.feature.grip.ui

import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.Icon3D
import com.velnerio.core.ui.components.rememberWindowWidthClass
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexDimens
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.grip.domain.Grip
import com.velnerio.feature.grip.domain.ThicknessPreference
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// MARK: – 루트 노출 토큰
// 화면 배경 / 즉답 hero 플로 배경.
internal val gripScreenColor: Color = FlexColors.grey100
internal val GripFlowColor: Color = FlexColors.white

// 옵션 카드 공용 모서리.
internal val GripOptionShape = RoundedCornerShape(20.dp)

// wide Medium 에서 본문 콘텐츠의 가로 폭 한계(너무 퍼지지 않게).
internal val gripWideMaxWidth = 1040.dp
internal val gripTabMaxWidth = 840.dp

// 화면 가로 gutter — compact 는 FlexV3.screenGutter, Medium+ 는 FlexDimens.screenPaddingLarge.
@Composable
internal fun gripGutter(): Dp =
    if (rememberWindowWidthClass().isCompact) FlexV3.screenGutter else FlexDimens.screenPaddingLarge

// 본문 텍스트를 카드 텍스트 열(textGutter)에 맞추기 위해 카드 gutter 위에 더해야 하는 안쪽 여백.
// 음수는 0 으로 clamp.
internal fun textInset(gutter: Dp): Dp = (FlexV3.textGutter - gutter).coerceAtLeast(0.dp)

// 결과 카드들이 공유하는 카드 셸 — cardShape 모서리 + containerColor 면 + cardPadding.
@Composable
internal fun GripCard(
    modifier: Modifier = Modifier,
    containerColor: Color = FlexColors.white,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The clip comes before the background so the fill follows cardShape. The padding comes after,
    // so the content sits inside the filled area.
    Column(
        modifier
            .fillMaxWidth()
            .clip(FlexV3.cardShape)
            .background(containerColor)
            .padding(FlexV3.cardPadding),
        content = content,
    )
}

// 즉답 hero 의 3D 그립 이미지 + blue50 원형 글로우 + 은은한 부유(floating) 애니메이션.
// 모션은 Reduce Motion 시 끄고(정적), reduced 가 아닐 때만 InfiniteTransition 을 돌린다.
@Composable
internal fun GripHeroIcon(@DrawableRes image: Int, modifier: Modifier = Modifier, size: Dp = 112.dp) {
    val reduced = rememberReducedMotion()
    // This converts once to pixels so that offset (-1..1) multiplied by it gives a shift of up to
    // ±5dp.
    val floatPx = with(LocalDensity.current) { 5.dp.toPx() }
    // -1 → +1 을 왕복해 ±5dp 부유. Reduce Motion 이면 0(정지)으로 고정.
    val offset = if (reduced) {
        0f
    } else {
        val transition = rememberInfiniteTransition(label = "heroFloat")
        transition.animateFloat(
            initialValue = -1f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(2400), repeatMode = RepeatMode.Reverse),
            label = "heroFloatValue",
        ).value
    }
    // 그라디언트 글로우가 잘리지 않게 아이콘보다 약간 크게 잡고 그 안에 아이콘을 깐다.
    val glow = size * 1.45f
    Box(modifier = modifier.size(glow), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(glow)
                .background(
                    brush = Brush.radialGradient(listOf(FlexColors.blue50, FlexColors.blue50.copy(alpha = 0f))),
                    shape = CircleShape,
                ),
        )
        // Translating inside graphicsLayer moves only the drawn image and does not change the
        // Box's measured size or position.
        Icon3D(image, modifier = Modifier.graphicsLayer { translationY = offset * floatPx }, size = size)
    }
}

// 결과 hero rank 배지 — pill 모양. 1위는 solid blue-500 + white 글리프(trophy) + "1순위",
// 2위는 blue-50 면 + blue-600 글자, 그 밖은 grey-100 면 + grey-700 글자. size 는 큰 것과 작은 것 두 가지.
@Composable
internal fun RankBadge(rank: Int, modifier: Modifier = Modifier, large: Boolean = false) {
    // Any rank other than 1 or 2, including 0 or negative values, uses the grey style.
    val (bg, fg) = when (rank) {
        1 -> FlexColors.blue500 to FlexColors.white
        2 -> FlexColors.blue50 to FlexColors.blue600
        else -> FlexColors.grey100 to FlexColors.grey700
    }
    Row(
        modifier
            .background(bg, FlexShapeTokens.pill)
            .padding(
                horizontal = if (large) 12.dp else 10.dp,
                vertical = if (large) 6.dp else 4.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only rank 1 gets the trophy. Its description is null because the text already states the
        // rank.
        if (rank == 1) {
            Icon(
                Icons.Rounded.EmojiEvents,
                contentDescription = null,
                modifier = Modifier.size(if (large) 16.dp else 14.dp),
                tint = fg,
            )
            Spacer(Modifier.width(4.dp))
        }
        Text(
            "${rank}순위",
            style = if (large) MaterialTheme.typography.labelLarge else MaterialTheme.typography.labelMedium,
            color = fg,
        )
    }
}

// MARK: – 텍스트 · 체크 행
// 그립 이름 — 모델명이 따로 있으면 브랜드를 한 줄 위에 작게 두고, 그 아래 제목(최대 2줄).
@Composable
internal fun GripName(
    grip: Grip,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge,
) {
    Column(modifier) {
        // The brand line is shown only when hasModelName is true. Otherwise the title stands
        // alone.
        if (grip.hasModelName) {
            Text(
                grip.brand,
                style = MaterialTheme.typography.labelLarge,
                color = FlexColors.grey600,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
        }
        Text(
            grip.title,
            style = titleStyle,
            color = FlexColors.grey900,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// 추천 이유 체크 목록 — 원형 체크 배지 + 헤드라인(+ 있으면 근거 한 줄). 비어 있으면 아무것도 그리지 않는다.
@Composable
internal fun ReasonCheckList(reasons: List<String>, modifier: Modifier = Modifier, large: Boolean = false) {
    if (reasons.isEmpty()) return
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(if (large) 14.dp else 10.dp),
    ) {
        reasons.forEach { reason ->
            val parts = GripReasonText.split(reason)
            // 한 행을 하나의 항목으로 읽히게 묶는다.
            Row(
                Modifier.semantics(mergeDescendants = true) {},
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    Modifier
                        .padding(top = 1.dp)
                        .size(if (large) 22.dp else 20.dp)
                        .background(if (large) FlexColors.blue500 else FlexColors.blue50, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        FlexIcons.check,
                        contentDescription = null,
                        modifier = Modifier.size(if (large) 14.dp else 13.dp),
                        tint = if (large) FlexColors.white else FlexColors.blue500,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) takes the width left after the badge and the spacer, so long text
                // wraps instead of pushing the row wider.
                Column(Modifier.weight(1f)) {
                    Text(
                        parts.headline,
                        style = if (large) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = FlexColors.grey900,
                    )
                    // The second line is drawn only when the split yields a non-null because.
                    parts.because?.let { because ->
                        Text(
                            because,
                            style = MaterialTheme.typography.bodySmall,
                            color = FlexColors.grey600,
                        )
                    }
                }
            }
        }
    }
}

// 주의 사항 목록 — orange 톤 타일 안에 점 + "참고 · …" 행. 비어 있으면 그리지 않는다.
@Composable
internal fun CautionList(cautions: List<String>, modifier: Modifier = Modifier) {
    if (cautions.isEmpty()) return
    Column(
        modifier
            .fillMaxWidth()
            .background(FlexColors.orange50, FlexShapeTokens.innerTile)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        cautions.forEach { caution ->
            Row(verticalAlignment = Alignment.Top) {
                Box(
                    Modifier
                        .padding(top = 7.dp)
                        .size(6.dp)
                        .background(FlexColors.orange500, CircleShape),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "참고 · $caution",
                    style = MaterialTheme.typography.bodyMedium,
                    color = FlexColors.orange600,
                )
            }
        }
    }
}

// 라벨 + 본문 한 쌍. muted 면 본문을 흐린 회색으로 둔다.
@Composable
internal fun LabeledText(label: String, text: String, modifier: Modifier = Modifier, muted: Boolean = false) {
    // The label and the text are read as one item.
    Column(modifier.semantics(mergeDescendants = true) {}) {
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            color = FlexColors.grey500,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text,
            style = MaterialTheme.typography.bodyLarge,
            color = if (muted) FlexColors.grey500 else FlexColors.grey800,
        )
    }
}

// 고른 답 요약 칩 — 흰 pill 칩을 줄바꿈 흐름으로 나열한다. 비어 있으면 그리지 않는다.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AnswerSummaryChips(
    labels: List<String>,
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(6.dp),
) {
    if (labels.isEmpty()) return
    FlowRow(
        modifier = modifier,
        horizontalArrangement = horizontalArrangement,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Duplicate labels are drawn as separate chips, since nothing dedupes them here.
        labels.forEach { label ->
            Text(
                label,
                modifier = Modifier
                    .background(FlexColors.white, FlexShapeTokens.pill)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                style = MaterialTheme.typography.labelLarge,
                color = FlexColors.grey700,
            )
        }
    }
}

// 아이콘 + 작은 회색 안내 문구.
@Composable
internal fun GripNote(text: String, modifier: Modifier = Modifier, icon: ImageVector = Icons.Rounded.Info) {
    Row(modifier, verticalAlignment = Alignment.Top) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier
                .padding(top = 1.dp)
                .size(16.dp),
            tint = FlexColors.grey400,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text,
            style = MaterialTheme.typography.bodySmall,
            color = FlexColors.grey500,
        )
    }
}

// 퀴즈 progress bar — (current+1)/total 의 blue500 진행폭 + 우측 tabular "/ total" 카운트.
// 진행폭은 spring fill 로, 카운트는 step 이 바뀔 때 미세 슬라이드(카운트업)로 움직이되
// Reduce Motion 에서는 즉시 교체한다. 화면 reader 에는 한 줄 문장으로 진행 상황을 전달한다.
@Composable
internal fun QuizProgressBar(current: Int, total: Int, modifier: Modifier = Modifier) {
    // Clamping to at least 1 keeps the division below from hitting zero. With total = 0, totalSafe
    // is 1, step is 1 and the bar is full.
    val totalSafe = total.coerceAtLeast(1)
    // current is 0-based and step is 1-based, clamped into 1..totalSafe. For example, current = 2
    // with total = 5 gives step 3 and fraction 0.6, and current = 9 with total = 5 gives step 5.
    val step = (current + 1).coerceIn(1, totalSafe)
    val reduced = rememberReducedMotion()
    // step/total — 폭 자체를 spring fill 로 채운다(reduce motion 이면 즉시).
    val fraction by animateFloatAsState(
        targetValue = step / totalSafe.toFloat(),
        animationSpec = if (reduced) snap() else spring(dampingRatio = 0.8f, stiffness = 400f),
        label = "quizProgress",
    )
    Row(
        modifier
            .fillMaxWidth()
            // 막대 + 카운트를 한 문장으로 읽히게 한다.
            .clearAndSetSemantics { contentDescription = "질문 ${totalSafe}개 중 ${step}번째" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .weight(1f)
                .height(6.dp)
                .clip(FlexShapeTokens.pill)
                .background(FlexColors.grey200),
        ) {
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(fraction.coerceIn(0f, 1f))
                    .clip(FlexShapeTokens.pill)
                    .background(FlexColors.blue500),
            )
        }
        Spacer(Modifier.width(12.dp))
        // AnimatedContent 로 step 값이 방향에 따라 위/아래로 슬라이드되게 한다.
        Row(verticalAlignment = Alignment.CenterVertically) {
            AnimatedContent(
                targetState = step,
                transitionSpec = {
                    if (reduced) {
                        // Both transitions are None, so the number swaps instantly with no slide
                        // or fade.
                        EnterTransition.None togetherWith ExitTransition.None
                    } else {
                        // Moving forward, the new number enters from below (+height) and the old
                        // one leaves upward. Moving backward reverses both directions.
                        val forward = targetState > initialState
                        (slideInVertically(tween(220)) { if (forward) it else -it } + fadeIn(tween(220))) togetherWith
                            (slideOutVertically(tween(180)) { if (forward) -it else it } + fadeOut(tween(120)))
                    }
                },
                label = "quizStep",
            ) { n ->
                Text(
                    "$n",
                    style = MaterialTheme.typography.labelLarge.withTabularNumbers(),
                    color = FlexColors.blue600,
                )
            }
            // This text sits outside AnimatedContent, so only the step number animates.
            Text(
                " / $totalSafe",
                style = MaterialTheme.typography.labelLarge.withTabularNumbers(),
                color = FlexColors.grey500,
            )
        }
    }
}

// 두께 선호 실루엣 글리프 — 위가 넓고 아래가 좁은 그립 본체 + 윗단 캡 + 아래 로드 선.
// 캡을 본체 폭보다 약간 넓게 그려 돌출감을 살리고, 본체에 그루브 가로줄로 질감을 준다.
// LOWER_HAND_THICK 만 본체 하부에 accent 보강 밴드를 더한다.
@Composable
internal fun GripThicknessGlyph(
    kind: ThicknessPreference,
    color: Color,
    accent: Color,
    groove: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.size(width = 26.dp, height = 34.dp)) {
        val w = size.width
        val h = size.height
        // 폭 비율: top = 본체 윗선(캡 쪽) 폭, bottom = 본체 아랫선(tip 쪽) 폭 — 둘 다 w 기준.
        val (topRatio, bottomRatio) = when (kind) {
            // Each pair is (top width, bottom width) as a fraction of w. LOWER_HAND_THICK is
            // nearly parallel (0.58 vs 0.52), while the others taper more.
            ThicknessPreference.THIN -> 0.44f to 0.24f
            ThicknessPreference.STANDARD -> 0.58f to 0.32f
            ThicknessPreference.SLIGHTLY_THICK -> 0.76f to 0.44f
            ThicknessPreference.LOWER_HAND_THICK -> 0.58f to 0.52f
        }
        val cx = w / 2f
        // At the 34dp height, yTop is about 3.74dp and yBottom is about 27.2dp.
        val yTop = h * 0.11f // 본체 윗선(캡 아래선) — 캡은 그 위로 살짝 튀어나온다.
        val yBottom = h * 0.8f

        val topWidth = topRatio * w
        val bottomWidth = bottomRatio * w
        val topHalf = topWidth / 2f
        val bottomHalf = bottomWidth / 2f

        // tip 아래로 이어지는 로드 선.
        drawLine(
            color = color.copy(alpha = 0.55f),
            start = Offset(cx, yBottom),
            end = Offset(cx, h),
            strokeWidth = w * 0.09f,
            cap = StrokeCap.Round,
        )

        // 본체 사다리꼴 — 위가 넓고 아래(tip)가 좁은 테이퍼.
        val body = Path().apply {
            moveTo(cx - topHalf, yTop)
            lineTo(cx + topHalf, yTop)
            lineTo(cx + bottomHalf, yBottom)
            lineTo(cx - bottomHalf, yBottom)
            close()
        }
        drawPath(body, color = color)

        // 본체 하부 보강: LOWER_HAND_THICK 만 아래 절반을 accent 로 강조한다.
        if (kind == ThicknessPreference.LOWER_HAND_THICK) {
            val emphasisY = (yTop + yBottom) / 2f
            // The band starts at the body's vertical midpoint, with its width interpolated on the
            // body sides so its edges lie on the trapezoid. At w = 26, widths 15.08 (top) and
            // 13.52 (bottom) give 14.3 at the midpoint.
            val emphasisHalf = widthAt(topWidth, bottomWidth, yTop, yBottom, emphasisY) / 2f
            val emphasis = Path().apply {
                moveTo(cx - emphasisHalf, emphasisY)
                lineTo(cx + emphasisHalf, emphasisY)
                lineTo(cx + bottomHalf, yBottom)
                lineTo(cx - bottomHalf, yBottom)
                close()
            }
            // This is drawn after the body and before the grooves, so the grooves stay visible on
            // top of the accent band.
            drawPath(emphasis, color = accent)
        }

        // 그루브 가로줄 — 본체에 옅은 실선으로 질감을 준다.
        val grooveYs = listOf(0.30f, 0.48f, 0.66f).map { yTop + (yBottom - yTop) * it }
        grooveYs.forEach { y ->
            val half = widthAt(topWidth, bottomWidth, yTop, yBottom, y) / 2f - w * 0.07f
            // The line is skipped when the inset would leave no length, so it never draws
            // reversed.
            if (half > 0f) {
                drawLine(
                    color = groove.copy(alpha = 0.5f),
                    start = Offset(cx - half, y),
                    end = Offset(cx + half, y),
                    strokeWidth = h * 0.025f,
                    cap = StrokeCap.Round,
                )
            }
        }

        // 캡 — 둥근 사각을 본체보다 살짝 넓게, 본체 윗선 위에 그려 돌출감을 준다.
        val capWidth = topWidth + w * 0.08f
        val capLeft = cx - capWidth / 2f
        // The cap spans 0..0.92·yTop, leaving a gap of 0.08·yTop above the body's top line. Its
        // corner radius of yTop/2 makes it almost a pill.
        val capHeight = yTop * 0.92f
        drawRoundRect(
            color = color,
            topLeft = Offset(capLeft, 0f),
            size = Size(capWidth, capHeight),
            cornerRadius = CornerRadius(yTop / 2f, yTop / 2f),
        )
    }
}

// 윗선 폭(topWidth)과 아랫선 폭(bottomWidth) 사이를 (yTop..yBottom) 으로 보간한 y 위치의 폭.
private fun widthAt(topWidth: Float, bottomWidth: Float, yTop: Float, yBottom: Float, y: Float): Float =
    topWidth + (bottomWidth - topWidth) * ((y - yTop) / (yBottom - yTop))
