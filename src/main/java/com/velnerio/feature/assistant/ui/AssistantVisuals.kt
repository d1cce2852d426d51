/*
 * Draws the voice assistant's animated visuals and its result card in Compose. Every animated
 * piece checks rememberReducedMotion first and, when motion is reduced, swaps its animation for a
 * fixed State or an instant snap, so the layout code below reads the same value either way. The
 * listening orb feeds an input level and a breathing cycle into softDisc halos. RevealingText
 * fades words in from a saved progress flag. AssistantResultCard picks its leading badge through
 * CardLeading and shares CardShape with the loading skeleton so both occupy the same rounded tile.
 */
package com.velnerio.feature.assistant.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.assistant.AssistantCard
import com.velnerio.core.ui.assistant.AssistantCardKind
import com.velnerio.core.ui.assistant.AssistantTarget
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.SkeletonBlock
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.caption
import com.velnerio.core.ui.theme.label
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.core.ui.theme.rowTitle
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.assistant.UnresolvedRoute

import kotlin.math.PI
import kotlin.math.sin

/**
 * The orb canvas is 176dp across, so a halo can reach 88dp from the centre; the largest halo, 2.16
 * × 36dp = 77.76dp, stays inside it and is never cut off.
 */
private val OrbAreaSize = 176.dp
private val OrbCoreSize = 72.dp

/** 부드러운 S 커브. */
val SineInOut = CubicBezierEasing(0.37f, 0f, 0.63f, 1f)

/** 카드 셸. */
private val CardShape = RoundedCornerShape(16.dp)
/**
 * Smaller rounded square for the 44dp date and icon tiles in CardLeading, set apart from the 16dp
 * card corners.
 */
private val TileShape = RoundedCornerShape(12.dp)

/**
 * 청취 중 오브 — 블루 후광 위에 불투명 블루 원.
 * 후광은 [level](0‥1)과 호흡 애니메이션에 따라 커진다. reduced motion 이면 애니메이션 없음.
 * 원을 누르면 [onClick]; 화면 리더 라벨은 "다 말했어요".
 */
@Composable
fun ListeningOrb(level: Float, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // With reduced motion on, amp aims at 0 and breathe stays at 0, so the halos rest at their
    // base radii.
    val reducedMotion = rememberReducedMotion()
    // Level is clamped to 0‥1 (for example 1.4 becomes 1), and a non-bouncing, very soft spring
    // smooths jumpy input so the halo swells and settles rather than flickering.
    val amp by animateFloatAsState(
        targetValue = if (reducedMotion) 0f else level.coerceIn(0f, 1f),
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = Spring.StiffnessVeryLow,
        ),
        label = "orbLevel",
    )
    // Both branches produce a State<Float>, so the Canvas reads breathe.value the same way whether
    // the infinite transition runs or not.
    val breathe: State<Float> = if (reducedMotion) {
        remember { mutableStateOf(0f) }
    } else {
        // Goes 0→1 in 2600ms and then back, so one full breath in and out takes 5.2s.
        rememberInfiniteTransition(label = "orbBreathe").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(2600, easing = SineInOut),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "orbBreatheValue",
        )
    }
    // The Canvas comes first and the core Box second, so the opaque blue core is painted over the
    // centre of both halos.
    Box(modifier.size(OrbAreaSize), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(OrbAreaSize)) {
            // Halo sizes are multiples of the core radius (36dp), e.g. outer halo 1.66 × 36 =
            // 59.76dp at rest and up to 2.16 × 36 = 77.76dp at full breath and level; the inner
            // ring ranges from 46.8dp to 57.24dp.
            val coreR = OrbCoreSize.toPx() / 2f
            val b = breathe.value
            // 바깥 후광.
            softDisc(FlexColors.blue50, 1f, coreR * (1.66f + 0.10f * b + 0.40f * amp), 0.62f)
            // 코어 바로 바깥의 링.
            softDisc(FlexColors.blue200, 0.50f, coreR * (1.30f + 0.05f * b + 0.24f * amp), 0.72f)
        }
        // The description and click label sit on this core Box, which is why the mic Icon passes a
        // null description.
        Box(
            Modifier
                .size(OrbCoreSize)
                .semantics(mergeDescendants = false) {
                    contentDescription = "다 말했어요"
                }
                .flexClickable(
                    onClick = onClick,
                    enabled = enabled,
                    shape = CircleShape,
                    pressedScale = 0.92f,
                    onClickLabel = "다 말했어요",
                    overlayAlpha = 0.14f,
                )
                .background(FlexColors.blue500),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.Mic, null, Modifier.size(32.dp), FlexColors.white)
        }
    }
}

/**
 * 가운데에 [radius] 크기의 원을 그린다. [solidUntil] 까지는 [alpha] 로 채우고
 * 그 바깥은 가장자리로 갈수록 투명해진다.
 */
fun DrawScope.softDisc(color: Color, alpha: Float, radius: Float, solidUntil: Float) {
    // A zero or negative radius or alpha would give an empty or invisible gradient, so nothing is
    // drawn.
    if (radius <= 0f || alpha <= 0f) return
    // Stops are fractions of radius: with solidUntil 0.62 the colour holds full alpha out to 62%
    // of the radius, then fades linearly to transparent at the edge.
    val hotStops = arrayOf(
        (0f to color.copy(alpha = alpha)),
        solidUntil to color.copy(alpha = alpha),
        1f to color.copy(alpha = 0f),
    )
    // The stops array is spread as the vararg colour stops, and the circle is drawn at the same
    // radius as the gradient so the fade ends exactly at its rim.
    drawCircle(Brush.radialGradient(*hotStops, center = center, radius = radius), radius)
}

/** 작은 어시스턴트 배지 — 32dp 블루 원 안의 AutoAwesome 아이콘. */
@Composable
fun MiniOrb(modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(32.dp)
            .background(FlexColors.blue500, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Rounded.AutoAwesome, null, Modifier.size(17.dp), FlexColors.white)
    }
}

/**
 * 튀어 오르는 점 세 개(대기 표시). 점마다 위상을 조금씩 늦춰 차례로 뛴다.
 * reduced motion 이면 움직이지 않는다.
 */
@Composable
fun BouncingDots(modifier: Modifier = Modifier) {
    val reducedMotion = rememberReducedMotion()
    // Under reduced motion phase stays 0, so dot 0 gets p = 0 and dots 1 and 2 get 0.84 and 0.68;
    // none are lifted, and all sit flat at alpha 0.55.
    val phase: State<Float> = if (reducedMotion) {
        remember { mutableStateOf(0f) }
    } else {
        rememberInfiniteTransition(label = "dots").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1050, easing = LinearEasing)),
            label = "dotsPhase",
        )
    }
    Row(
        modifier = modifier.height(18.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each dot lags the previous one by 0.16 of the 1050ms cycle, about 168ms, which makes
        // them jump in turn.
        repeat(3) { i ->
            Box(
                Modifier
                    .size(7.dp)
                    .graphicsLayer {
                        // Reading phase inside the graphicsLayer block updates only the layer on
                        // each frame. The double modulo wraps negative values back into 0‥1: phase
                        // 0.1 for dot 2 gives −0.22, then 0.78.
                        val p = ((phase.value - i * 0.16f) % 1f + 1f) % 1f
                        // Only the first 42% of each cycle is a jump, a half sine wave rising
                        // 0→1→0; the rest of the cycle is a rest. For example, p = 0.21 gives lift
                        // 1.
                        val lift = if (p < 0.42f) {
                            sin(p / 0.42f * PI).toFloat()
                        } else 0f
                        // Full lift raises the dot 5dp; negative translationY moves it upward.
                        translationY = -lift * 5.dp.toPx()
                        // Alpha runs from 0.55 at rest to 1.0 at the top of a jump.
                        alpha = 0.55f + 0.45f * lift
                    }
                    .background(FlexColors.blue500, CircleShape),
            )
        }
    }
}

/** 결과 카드 로딩 자리표시. */
@Composable
fun ResultCardSkeleton(modifier: Modifier = Modifier) {
    // Uses the same CardShape, grey50 fill and 72dp minimum height as AssistantResultCard, so the
    // real card replaces the placeholder without a jump in size.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .background(FlexColors.grey50, CardShape)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SkeletonBlock(width = 44.dp, height = 44.dp, radius = 12.dp)
        Spacer(Modifier.width(12.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            SkeletonBlock(width = 150.dp, height = 16.dp)
            SkeletonBlock(width = 96.dp, height = 12.dp)
        }
        Spacer(Modifier.width(12.dp))
        SkeletonBlock(width = 64.dp, height = 14.dp)
    }
}

/** 어절 하나당 페이드인 시간(ms). */
private const val WORD_MILLIS = 55

/**
 * 어절별 페이드인 텍스트. [key] 가 바뀌면 처음부터 다시 드러낸다.
 * reduced motion 은 즉시 노출.
 */
@Composable
fun RevealingText(text: String, key: Any, style: TextStyle, color: Color, modifier: Modifier = Modifier) {
    val reducedMotion = rememberReducedMotion()
    // Splitting on single spaces and dropping empties collapses runs of spaces, so "a  b" is shown
    // as "a b", while the semantics still use the original text.
    val words = remember(text) { text.split(' ').filter { it.isNotEmpty() } }
    // 다 드러낸 뒤에는 같은 [key] 로 복원될 때 다시 애니메이션하지 않는다.
    val revealed = rememberSaveable(key) { mutableStateOf(reducedMotion) }
    // Remembered per key, so a new key starts a fresh Animatable. If the saved flag says the text
    // was already revealed, it starts fully visible.
    val reveal = remember(key) {
        Animatable(if (revealed.value) words.size.toFloat() else 0f)
    }
    // Also keyed on revealed.value, so once the animation sets it to true the effect restarts and
    // takes the snap branch, which leaves the value where it already is.
    LaunchedEffect(key, revealed.value) {
        if (revealed.value) {
            reveal.snapTo(words.size.toFloat())
        } else {
            // Duration is 55ms per word: 10 words take 550ms. Empty text still gets 55ms because
            // of coerceAtLeast(1), animating to 0.
            reveal.animateTo(
                targetValue = words.size.toFloat(),
                animationSpec = tween(
                    durationMillis = (words.size.coerceAtLeast(1) * WORD_MILLIS),
                    easing = LinearEasing,
                ),
            )
            // Set only after animateTo finishes. If the effect is cancelled mid-reveal, the saved
            // flag stays false and the reveal replays on restore.
            revealed.value = true
        }
    }
    val visible = reveal.value
    val annotated = buildAnnotatedString {
        words.forEachIndexed { i, word ->
            if (i > 0) append(' ')
            // Each word fades in over 1/1.6 = 0.625 of progress, starting when progress passes its
            // index. At visible 2.3, words 0–1 are fully opaque, word 2 has alpha 0.48 and word 3
            // is 0. Hidden words are still appended, so line layout does not shift during the
            // reveal.
            val alpha = ((visible - i) * 1.6f).coerceIn(0f, 1f)
            // Multiplying by color.alpha keeps any transparency the caller's colour already has.
            withStyle(SpanStyle(color = color.copy(alpha = color.alpha * alpha))) {
                append(word)
            }
        }
    }
    Text(
        text = annotated,
        modifier = modifier.semantics(mergeDescendants = false) {
            contentDescription = text
            liveRegion = LiveRegionMode.Polite
        },
        style = style,
    )
}

// ─── Route result card ───

/**
 * 응답 결과 카드. 왼쪽 배지 + 제목/부제/금액. 이동할 화면이 있으면 누를 수 있고
 * 오른쪽에 화살표를 보인다. [AssistantTarget.card] 가 없으면 아무것도 그리지 않는다.
 */
@Composable
fun AssistantResultCard(target: AssistantTarget, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Returns before drawing anything when the target carries no card.
    val card = target.card ?: return
    // Only a target whose route differs from UnresolvedRoute is clickable and shows the trailing
    // chevron.
    val resolved = target.route != UnresolvedRoute
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .then(
                if (resolved) {
                    Modifier.flexClickable(
                        onClick = onClick,
                        pressedScale = 0.98f,
                        shape = CardShape,
                        onClickLabel = "${target.screenLabel} 열기",
                    )
                } else {
                    // The non-clickable branch still clips to CardShape, so the grey background
                    // that follows gets rounded corners.
                    Modifier.clip(CardShape)
                },
            )
            .background(FlexColors.grey50)
            .padding(start = 14.dp, top = 12.dp, end = 10.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CardLeading(card)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = card.title,
                style = MaterialTheme.typography.rowTitle,
                color = FlexColors.grey900,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val subtitle = card.subtitle
            // A null or blank subtitle skips both the text and its 2dp spacer, leaving the title
            // alone and centred vertically.
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.caption,
                    color = FlexColors.grey600,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Without an amount the 8dp spacer is left out as well. Tabular numbers keep digit widths
        // even.
        card.amount?.let { amount ->
            Spacer(Modifier.width(8.dp))
            Text(
                text = KoreanFormat.won(amount),
                style = MaterialTheme.typography.label.withTabularNumbers(),
                color = FlexColors.grey900,
                maxLines = 1,
            )
        }
        if (resolved) {
            Spacer(Modifier.width(2.dp))
            Icon(FlexIcons.chevronRight, null, Modifier.size(18.dp), FlexColors.grey400)
        }
    }
}

/** 카드 왼쪽 배지: 회원은 이름 첫 글자, 날짜가 있으면 월/일, 그 밖엔 종류별 아이콘. */
@Composable
private fun CardLeading(card: AssistantCard) {
    val date = card.date
    when {
        // 회원: 이름 첫 글자.
        card.kind == AssistantCardKind.MEMBER -> {
            // The member case is checked first, so a member card with a date still shows the
            // initial rather than the month/day tile.
            Box(
                Modifier
                    .size(44.dp)
                    .background(FlexColors.purple50, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Trimming first avoids taking a leading space; a blank title falls back to "?".
                Text(
                    text = card.title.trim().take(1).ifEmpty { "?" },
                    style = MaterialTheme.typography.titleMedium,
                    color = FlexColors.purple600,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // 날짜 카드: 월/일.
        date != null -> {
            // clearAndSetSemantics replaces the two separate Texts with one description, so the
            // month and day are read together.
            Column(
                Modifier
                    .size(44.dp)
                    .background(FlexColors.grey100, TileShape)
                    .clearAndSetSemantics { contentDescription = "${date.monthValue}월 ${date.dayOfMonth}일" },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = "${date.monthValue}월",
                    style = MaterialTheme.typography.labelMedium,
                    color = FlexColors.grey500,
                    maxLines = 1,
                )
                // The fixed 20sp line height keeps the month and day lines inside the 44dp tile.
                Text(
                    text = date.dayOfMonth.toString(),
                    style = MaterialTheme.typography.titleMedium.copy(lineHeight = 20.sp).withTabularNumbers(),
                    color = FlexColors.grey900,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
        // 그 밖: 종류별 아이콘.
        else -> {
            // The when over kind must cover every enum value to be used as an expression, which is
            // why MEMBER still has an entry here.
            val icon = when (card.kind) {
                AssistantCardKind.CONTRACT -> Icons.Rounded.Description
                AssistantCardKind.INVENTORY -> Icons.Rounded.Inventory2
                AssistantCardKind.LESSON -> Icons.Rounded.Event
                AssistantCardKind.NOTE -> Icons.Rounded.EditNote
                AssistantCardKind.MESSAGE -> Icons.Rounded.ChatBubbleOutline
                AssistantCardKind.MEMBER -> Icons.Rounded.Description  // 위 분기에서 처리되어 여기엔 오지 않는다
            }
            Box(
                Modifier
                    .size(44.dp)
                    .background(FlexColors.blue50, TileShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, null, Modifier.size(22.dp), FlexColors.blue500)
            }
        }
    }
}

// ─── Korean line-break helpers ───

/** 한국어 본문 줄나눔: 어절(phrase) 단위로 끊는다. */
fun TextStyle.koreanWrap() = copy(
    lineBreak = LineBreak.Paragraph.copy(wordBreak = LineBreak.WordBreak.Phrase),
)

/** 제목용 균형 줄나눔([LineBreak.Heading]). */
fun TextStyle.koreanBalanced() = copy(
    lineBreak = LineBreak.Heading,
)
