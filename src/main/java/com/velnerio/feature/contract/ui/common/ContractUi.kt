package com.velnerio.feature.contract.ui.common

import com.velnerio.feature.contract.ui.detail.ComposableSingletonsContractDetailPane
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnerio.core.ui.components.CountUpText
import com.velnerio.core.ui.components.FlexCard
import com.velnerio.core.ui.components.SuccessCheck
import com.velnerio.core.ui.components.VerticalHairline
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentMethod
import com.velnerio.feature.contract.domain.AmountInput
import com.velnerio.feature.contract.domain.PhoneInput

import java.time.LocalDate
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/* ───────────────────────── 표시 포맷 ───────────────────────── */

/** "2026.06.01" 형식. 미정(null)은 "-". */
internal fun compactDate(date: LocalDate?): String = if (date == null) {
    "-"
} else {
    "${date.year}.${date.monthValue.toString().padStart(2, '0')}.${date.dayOfMonth.toString().padStart(2, '0')}"
}

/** 짧은 "26.06.01" 형식. 미정은 "-". */
internal fun shortDate(date: LocalDate?): String = if (date == null) {
    "-"
} else {
    "${(date.year % 100).toString().padStart(2, '0')}.${date.monthValue.toString().padStart(2, '0')}.${
        date.dayOfMonth.toString().padStart(2, '0')
    }"
}

/** 리스트 우측 날짜 — 올해는 월/일만 ("7월 9일"), 다른 해는 짧은 날짜 ("25.07.09"). */
internal fun listDate(date: LocalDate, today: LocalDate = LocalDate.now()): String =
    if (date.year == today.year) "${date.monthValue}월 ${date.dayOfMonth}일" else shortDate(date)

/**
 * 글자를 상한 [from] 부터 1sp 씩 줄여 [to] 에서 멈추는 자동축소 단계 목록.
 * 칸 폭에 맞지 않으면 줄바꿈·잘림 대신 글자가 작아진다.
 */
internal fun shrinkToFit(from: TextUnit, to: TextUnit = 12.sp): TextAutoSize {
    // Steps go down 1sp at a time from the cap, and the floor is always added last. For example,
    // 16sp down to 12sp gives [16, 15, 14, 13, 12]. The 0.01 margin stops float drift from adding
    // a near-copy of `to` just before it. If `from` is already at or below `to`, the list is just
    // [to].
    val fractions = buildList {
        var value = from.value
        while (value > to.value + 0.01f) {
            add(value.sp)
            value -= 1f
        }
        add(to)
    }
    return ShrinkToFitAutoSize(fractions)
}

@Composable
internal fun StatsStrip(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // Horizontal padding is zero so the weighted cells split the full card width, and each cell
    // adds its own 8dp.
    FlexCard(
        modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            content()
        }
    }
}

@Composable
internal fun RowScope.StatsStripCell(
    label: String,
    weight: Float,
    value: @Composable () -> Unit,
) {
    // 라벨은 한 줄 고정 + 자동축소로, 길면 줄바꿈 대신 작아진다.
    val bodySmall = MaterialTheme.typography.bodySmall
    Column(
        modifier = Modifier
            .weight(weight)
            .padding(horizontal = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            style = bodySmall,
            color = FlexColors.grey500,
            textAlign = TextAlign.Center,
            maxLines = 1,
            autoSize = remember(bodySmall.fontSize) { shrinkToFit(bodySmall.fontSize, to = 11.sp) },
        )
        Spacer(Modifier.height(4.dp))
        value()
    }
}

@Composable
internal fun StatsStripDivider() {
    VerticalHairline(Modifier.height(32.dp))
}

/**
 * 칸의 주 금액(큰 글씨). 값이 바뀌면 카운트업하고, 칸 폭이 좁으면 자동으로 작아진다.
 */
@Composable
internal fun StatsStripValue(
    value: Long,
    format: (Long) -> String,
) {
    val titleLarge = MaterialTheme.typography.titleLarge
    CountUpText(
        value = value,
        format = format,
        autoSize = remember(titleLarge.fontSize) { shrinkToFit(titleLarge.fontSize) },
        style = titleLarge,
        color = FlexColors.grey900,
        textAlign = TextAlign.Center,
    )
}

/**
 * 숫자를 고정폭으로 그리는 한 줄 텍스트 칸. 칸 폭이 좁으면 자동으로 작아진다.
 */
@Composable
internal fun StatsStripText(text: String) {
    // Tabular digits keep every digit the same width, so figures in neighbouring cells line up.
    val tabular = MaterialTheme.typography.titleLarge.withTabularNumbers()
    Text(
        text = text,
        style = tabular,
        color = FlexColors.grey900,
        textAlign = TextAlign.Center,
        maxLines = 1,
        autoSize = remember(tabular.fontSize) { shrinkToFit(tabular.fontSize) },
    )
}

/**
 * 내용을 화면 가운데에 두되, 화면보다 길면 세로로 스크롤되는 박스.
 */
@Composable
internal fun CenteredScrollBox(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        // This is read outside the scroll. Inside `verticalScroll` the height limit is unbounded,
        // so the viewport height must be captured here for `heightIn` to make the box at least one
        // screen tall. Without that, `Alignment.Center` would have no room to center in.
        val minHeight = maxHeight
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = minHeight)
                .padding(24.dp),
            contentAlignment = Alignment.Center,
            content = content,
        )
    }
}

/* ───────────────────────── 멤버 아바타 ─────────────────────────
 * 시드 해시로 색을 고정해 같은 사람은 항상 같은 색. */
private val AvatarPalette = listOf(
    AvatarColors(FlexColors.blue50, FlexColors.blue600),
    AvatarColors(FlexColors.green50, FlexColors.green600),
    AvatarColors(FlexColors.orange50, FlexColors.orange600),
    AvatarColors(FlexColors.purple50, FlexColors.purple600),
    AvatarColors(FlexColors.red50, FlexColors.red600),
)

/** 톤 시드를 팔레트 인덱스로 고정 매핑한다(공백 무시). 같은 시드는 항상 같은 톤. */
internal fun avatarToneIndex(seed: String, count: Int): Int =
    if (count <= 0) 0 else Math.floorMod(seed.filterNot(Char::isWhitespace).hashCode(), count)

/**
 * 멤버 톤 이니셜 원. [seed] 로 팔레트 중 한 색을 고정 선택한다.
 */
@Composable
internal fun MemberAvatar(
    initial: String,
    seed: String,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
) {
    // `avatarToneIndex` is always in 0 until the palette size, so this index cannot go out of
    // range.
    val tone = AvatarPalette[avatarToneIndex(seed, AvatarPalette.size)]
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(tone.container),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initial,
            fontSize = (size.value * 0.4f).sp,
            fontWeight = FontWeight.Bold,
            color = tone.content,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

/* ───────────────────────── 계약 칩 ─────────────────────────
 * 파랑=가입경로 / 회색=결제수단 / 주황=경고. */

/**
 * 한 줄 pill 칩. 컨테이너는 팔레트 -50, 글자는 같은 계열 -600(결제수단은 회색 100/700).
 */
@Composable
internal fun ContractChip(text: String, kind: ChipKind, modifier: Modifier = Modifier) {
    val (container, content) = when (kind) {
        ChipKind.Route -> FlexColors.blue50 to FlexColors.blue600
        ChipKind.Payment -> FlexColors.grey100 to FlexColors.grey700
        ChipKind.Warning -> FlexColors.orange50 to FlexColors.orange600
    }
    Text(
        text = text,
        style = MaterialTheme.typography.labelMedium,
        color = content,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier
            .clip(FlexShapeTokens.pill)
            .background(container)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/**
 * 가입경로·결제수단 칩 묶음.
 */
@Composable
internal fun ContractChips(
    routes: Set<JoinRoute>,
    routeOther: String?,
    payments: Set<PaymentMethod>,
    modifier: Modifier = Modifier,
    /** 가입경로가 한도를 넘으면 자르고 "+N" 을 붙인다 — 기본값은 제한 없음. */
    maxRoutes: Int = Int.MAX_VALUE,
) {
    // Sets have no fixed order, so routes are sorted by enum order to keep the chips in the same
    // order on every screen.
    val sortedRoutes = routes.sortedBy { it.ordinal }
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // `take` throws on a negative count, so `maxRoutes` must be zero or more. For example, 5
        // routes with maxRoutes = 2 show two chips plus "+3".
        sortedRoutes.take(maxRoutes).forEach { route ->
            ContractChip(ContractRecord.joinRouteLabel(route, routeOther), ChipKind.Route)
        }
        if (sortedRoutes.size > maxRoutes) {
            ContractChip("+${sortedRoutes.size - maxRoutes}", ChipKind.Route)
        }
        // Payment chips are sorted by label and are never truncated.
        payments.sortedBy { it.label }.forEach { m ->
            ContractChip(m.label, ChipKind.Payment)
        }
    }
}

/* ───────────────────────── 그룹 세그먼트 ─────────────────────────
 * 한 그룹의 행들을 떼지 않고 하나의 카드로 보이게 한다. 첫 행은 위 라운드, 마지막 행은 아래 라운드,
 * 가운데 행은 직각이라 서로 맞닿아 한 장으로 읽힌다. */

/**
 * 세그먼트가 처음 보일 때 알파로 서서히 나타나게 한다.
 * 모션 축소·인덱스 8 이상·인스펙션 모드에서는 바로 보인다. 한 번 나타난 [key] 는 저장돼
 * 다시 애니메이션하지 않는다.
 */
internal fun Modifier.segmentAppear(index: Int, key: Any): Modifier = composed {
    // Only indices 0..7 animate. The last one starts after 7 × 35 = 245ms and is fully visible by
    // 525ms, so long lists never wait on their lower rows.
    val skip = rememberReducedMotion() || (index >= 8) || LocalInspectionMode.current
    // Saved per [key], so a segment that has already appeared stays visible after recreation or
    // after scrolling back. When `skip` is true, the state starts as shown and no animation ever
    // runs.
    val shown = rememberSaveable(key) { mutableStateOf(skip) }
    // Once `shown` is true, the Animatable and the effect leave composition and the modifier adds
    // nothing.
    if (shown.value) return@composed Modifier
    val alpha = remember { Animatable(0f) }

    // Keyed on Unit, so this runs once per entry into composition. It is not restarted when
    // `index` changes.
    LaunchedEffect(Unit) {
        if (!shown.value) {
            alpha.snapTo(0f)
            alpha.animateTo(1f, tween(durationMillis = 280, delayMillis = index * 35))
            shown.value = true
        }
    }
    graphicsLayer { this.alpha = alpha.value }
}

/**
 * 첫/끝만 둥글리고 중간은 직각이라 이웃 세그먼트와 붙어 연속된다.
 * 반경은 [FlexV3.cardRadius], 배경은 흰색.
 */
internal fun Modifier.cardSegment(isFirst: Boolean, isLast: Boolean): Modifier {
    val outer = FlexV3.cardRadius
    val top = if (isFirst) outer else 0.dp
    val bottom = if (isLast) outer else 0.dp
    // Clipping comes before `background` so the white fill takes the rounded shape. A lone row
    // (first and last) gets all four corners rounded.
    return clip(RoundedCornerShape(topStart = top, topEnd = top, bottomEnd = bottom, bottomStart = bottom))
        .background(FlexColors.white)
}

/* ───────────────────────── 저장 성공 오버레이 ─────────────────────────
 * 저장 직후 잠깐 중앙에 떠서 저장됐다는 확신을 준다. */

/**
 * 저장 시 화면을 흐리고 가운데 성공 체크를 띄우는 오버레이. [visible] true 로 띄우고,
 * [onFinished] 는 오버레이가 보인 뒤 [SUCCESS_HOLD_MILLIS] 가 지나면 호출된다.
 */
@Composable
internal fun SaveSuccessOverlay(
    visible: Boolean,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "저장했어요",
    subtitle: String? = null,
) {
    // The delayed call reads this state, so it calls the latest `onFinished` even if the caller
    // passes a new lambda during the hold.
    val onFinishedState = rememberUpdatedState(onFinished)
    val reduced = rememberReducedMotion()
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = if (reduced) EnterTransition.None else fadeIn(tween(220)),
        exit = if (reduced) ExitTransition.None else fadeOut(tween(220)),
        label = "saveSuccess",
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(FlexColors.white.copy(alpha = 0.94f))
                // 지나가는 클릭이 아래 화면의 입력칸/버튼으로 새지 않도록 삼킨다.
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {},
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                SuccessCheck(
                    size = 76.dp,
                    contentDescription = title,
                )
                Spacer(Modifier.height(20.dp))
                Text(
                    text = title,
                    style = MaterialTheme.typography.headlineMedium,
                    color = FlexColors.grey900,
                )
                if (!subtitle.isNullOrBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = FlexColors.grey600,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 32.dp),
                    )
                }
            }
            // This lives inside the AnimatedVisibility content, so the timer starts each time the
            // overlay is shown. It is cancelled if the content leaves composition before the hold
            // ends.
            LaunchedEffect(Unit) {
                delay(SUCCESS_HOLD_MILLIS)
                onFinishedState.value()
            }
        }
    }
}

private const val SUCCESS_HOLD_MILLIS = 1_000L

/** 입력칸 표시용: 전화번호 숫자에 구분자를 넣어 보여준다. */
internal val PhoneVisualTransformation: VisualTransformation = DigitsSeparatorTransformation(PhoneInput::format)

/** 입력칸 표시용: 금액 숫자를 자릿수 구분해 보여준다. */
internal val AmountVisualTransformation: VisualTransformation = DigitsSeparatorTransformation(AmountInput::group)

/** 취소(CancellationException)는 다시 던지고, 그 밖의 예외만 Result 실패로 감싼다. */
internal fun <T> runCatchingCancellable(block: () -> T): Result<T> {
    // The cancellation catch must stay before the `Exception` catch, because
    // `CancellationException` is itself an `Exception` and would otherwise be wrapped as a
    // failure. `Error`s are not caught.
    return try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}

/**
 * CTA 바 등장/퇴장. 모션 축소면 전환 없음, 아니면 아래에서 밀려 올라오며 페이드.
 */
internal fun ctaEnter(reduced: Boolean): EnterTransition = if (reduced) {
    EnterTransition.None
} else {
    // Starts one full bar height below its resting place, so the bar enters from off its own
    // bounds.
    slideInVertically(
        animationSpec = tween(
            durationMillis = 300,
            easing = FlexMotion.emphasizedDecelerate,
        ),
        initialOffsetY = { it },
    ) + fadeIn()
}

internal fun ctaExit(reduced: Boolean): ExitTransition = if (reduced) {
    ExitTransition.None
} else {
    // Exit is shorter than the 300ms enter.
    slideOutVertically(animationSpec = tween(220), targetOffsetY = { it }) + fadeOut()
}

/** 화면 상태 교체를 같은 리듬의 페이드로 맞춘다. */
internal fun stateFade(reduced: Boolean): ContentTransform = if (reduced) {
    // With reduced motion, both sides use None, so the state swap is instant.
    EnterTransition.None togetherWith ExitTransition.None
} else {
    // The outgoing state fades faster (150ms) than the incoming one (220ms), so the two overlap
    // only briefly.
    fadeIn(tween(220)) togetherWith fadeOut(tween(150))
}

/** The "수정됨" badge of an edited contract (the shared lambda in [ComposableSingletonsContractDetailPane]). */
@Composable
internal fun contractEditedBadge() = ComposableSingletonsContractDetailPane.editedBadge()
