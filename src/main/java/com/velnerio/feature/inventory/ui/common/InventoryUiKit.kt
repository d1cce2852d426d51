/*
 * Shared Compose pieces for the inventory screens: pure formatters for dates and AI-read labels,
 * image tiles that load a scan's display path, bottom sheets for row actions, choosing an AI to
 * re-read with and picking a date range, plus full-screen overlays for a finished save and a
 * running analysis. Callers pass plain values and callbacks in. The composables keep only local
 * remembered state: a load-failure flag, a one-second clock tick and a one-shot flag. Sheet
 * callbacks are routed through the FlexBottomSheet scope's hideThen rather than fired directly.
 * The date sheet turns LocalDate into UTC-midnight millis and back with the two extension
 * functions, so those two must stay exact inverses.
 */
package com.velnerio.feature.inventory.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.ZoomOutMap
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.CreditStatus
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.common.NormRect
import com.velnerio.core.scan.AnalysisProgressView
import com.velnerio.core.scan.CroppedRegionImage
import com.velnerio.core.scan.ZoomableImage
import com.velnerio.core.scan.rememberScanDisplayPath
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.components.FlexTextButton
import com.velnerio.core.ui.components.IconBadge
import com.velnerio.core.ui.components.PastelTone
import com.velnerio.core.ui.components.SuccessCheck
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.feature.inventory.ai.AnalysisStep
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.delay

/**
 * A null date yields the fixed placeholder text; otherwise the month-day from KoreanFormat is
 * followed by the weekday in parentheses.
 */
internal fun weekdayTitle(date: LocalDate?): String =
    date?.let { "${KoreanFormat.monthDay(it)} (${KoreanFormat.dayOfWeek(it.dayOfWeek)})" } ?: "날짜 미확인"

/**
 * Returns null unless providerName exactly matches the name of an AiProvider constant; the match
 * is case-sensitive, and a null name matches nothing.
 */
internal fun analysisMeta(providerName: String?, elapsedMillis: Long?): String? {
    // The found constant is discarded; this line only serves as the guard for the early return.
    AiProvider.entries.find { it.name == providerName } ?: return null
    val parts = buildList {
        add("AI가 읽었어요")
        // Rounds to the nearest second: 11,600 ms gives (12,100)/1000 = 12, while 499 ms gives 0.
        // takeIf rejects both null and non-positive values, so short or missing timings leave only
        // the label.
        val seconds = elapsedMillis?.let { (it + 500) / 1000 }.takeIf { it != null && it > 0 }
        if (seconds != null) add("${seconds}초")
    }
    // With a timing the result is the label, a middle dot, then the seconds, for example the label
    // followed by "· 12초"; without one it is the label alone.
    return parts.joinToString(" · ")
}

/**
 * Uses the same exact enum-name match as analysisMeta but returns a shorter label; a null name
 * makes any() false, so it returns null.
 */
internal fun readByAiLabel(providerName: String?): String? =
    if (AiProvider.entries.any { it.name == providerName }) "AI로 읽음" else null

// ── Image tiles ───────────────────────────────────────────────────────────────

private val ThumbnailTileShape = RoundedCornerShape(12.dp)
/**
 * The inner clip uses a smaller radius than the tile, and together with the 5dp inset the image
 * sits inside the tile like a page on a card.
 */
private val ThumbnailPageShape = RoundedCornerShape(4.dp)
private val ThumbnailInset = 5.dp
/**
 * Decode size handed to Coil's size(), in pixels, independent of the Dp size the tile is drawn at.
 */
private const val THUMBNAIL_PX = 176
/**
 * How long the save overlay stays on screen before it calls onFinished.
 */
private const val SUCCESS_HOLD_MILLIS = 1_000L

/**
 * Square tile that shows the scan's display image, cropped to its top, and falls back to a
 * placeholder icon when there is no path or loading fails.
 */
@Composable
internal fun RecordThumbnail(
    imagePath: String,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
) {
    val context = LocalContext.current
    val displayPath = rememberScanDisplayPath(imagePath, false)
    // Keyed on displayPath, so a new path clears an earlier failure and loading is tried again.
    var failed by remember(displayPath) { mutableStateOf(false) }
    Box(
        modifier = modifier
            .size(size)
            .clip(ThumbnailTileShape)
            .background(FlexColors.grey100)
            .border(
                width = 1.dp,
                color = FlexColors.grey200,
                shape = ThumbnailTileShape,
            )
            .padding(ThumbnailInset),
        contentAlignment = Alignment.Center,
    ) {
        if (!displayPath.isNullOrBlank() && !failed) {
            // Remembered per path so recomposition does not rebuild the request; the path is
            // wrapped in a File, so it is read as a local file path.
            val request = remember(displayPath) {
                ImageRequest.Builder(context)
                    .data(File(displayPath))
                    .size(THUMBNAIL_PX)
                    .crossfade(true)
                    .build()
            }
            // onError sets failed, which recomposes into the icon branch; the flag stays set until
            // displayPath changes.
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(ThumbnailPageShape)
                    .background(FlexColors.white),
                contentScale = ContentScale.Crop,
                alignment = Alignment.TopCenter,
                onError = { failed = true },
            )
        } else {
            // The tint separates a null path (lighter grey200) from a blank path or a failed load
            // (grey400); a blank string is not null, so it gets grey400.
            Icon(
                imageVector = Icons.Rounded.Inventory2,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (displayPath == null) FlexColors.grey200 else FlexColors.grey400,
            )
        }
    }
}

/**
 * Preview card that opens the viewer when tapped anywhere; it shows the whole scan between 160dp
 * and maxHeight tall.
 */
@Composable
internal fun ScanPreviewCard(
    imagePath: String,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    maxHeight: Dp = 360.dp,
) {
    val displayPath = rememberScanDisplayPath(imagePath)
    // 표시 경로가 원본과 다를 때만 보정본 배지를 보여준다.
    val showEnhancedBadge = !displayPath.isNullOrBlank() && displayPath != imagePath
    Box(
        modifier = modifier
            .fillMaxWidth()
            .flexClickable(
                onClick = onOpen,
                shape = FlexShapeTokens.innerTile,
                pressedScale = 0.98f,
                onClickLabel = "스캔 크게 보기",
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The image gets the raw imagePath, not displayPath; displayPath only decides whether the
        // badge shows.
        CroppedRegionImage(
            imagePath,
            NormRect.FULL,
            contentDescription = "스캔한 서류",
            minHeight = 160.dp,
            maxHeight = maxHeight,
            shape = FlexShapeTokens.innerTile,
            containerColor = FlexColors.grey50,
        )

        // The badge sits top-start and the pill bottom-end, so the two overlays never share a
        // corner.
        if (showEnhancedBadge) {
            FlexBadge(
                text = "보정본",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(12.dp),
                tone = BannerTone.Success,
            )
        }
        // The pill has no click handler of its own here; the tap goes to the clickable Box around
        // the whole card.
        ZoomPill(modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp))
    }
}

/**
 * Purely visual pill; every caller supplies the clickability, either the whole card or a wrapping
 * Box.
 */
@Composable
private fun ZoomPill(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .shadow(elevation = 8.dp, shape = CircleShape, ambientColor = FlexColors.shadow, spotColor = FlexColors.shadow)
            .background(FlexColors.white, CircleShape)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.ZoomOutMap, null, Modifier.size(16.dp), tint = FlexColors.grey700)
        Spacer(Modifier.width(6.dp))
        Text(
            "크게 보기",
            style = MaterialTheme.typography.labelLarge,
            color = FlexColors.grey700,
        )
    }
}

/**
 * Zoomable scan with the optional highlighted region; the pill in the corner
 * opens the full viewer.
 */
@Composable
internal fun ScanStagePane(
    imagePath: String,
    highlight: NormRect?,
    onOpenViewer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The grey background shows through the 20dp padding around the zoomable image.
    Box(modifier.background(FlexColors.grey50), contentAlignment = Alignment.TopStart) {
        // The padding keeps the image and its gestures inset from the pane edges, while the pill
        // is drawn on top of it.
        ZoomableImage(
            imagePath = imagePath,
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            highlight = highlight,
            contentDescription = "스캔한 서류 (두 번 탭하면 확대)",
        )
        // Only this small box around the pill opens the viewer, so taps and double taps elsewhere
        // stay with ZoomableImage.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp)
                .flexClickable(
                    onClick = onOpenViewer,
                    shape = CircleShape,
                    onClickLabel = "스캔 크게 보기",
                ),
        ) { ZoomPill() }
    }
}

// ── Shared sheets ─────────────────────────────────────────────────────────────

@Composable
internal fun InventoryActionSheet(
    title: String,
    actions: List<SheetAction>,
    onDismiss: () -> Unit,
) {
    // Sheet that lists the given actions; the list order is the display order.
    FlexBottomSheet(onDismissRequest = onDismiss, title = title) {
        Column(Modifier.padding(horizontal = 12.dp)) {
            // Each row runs onDismiss and then the action's own onClick, both inside hideThen, so
            // the caller's dismiss handling always runs before the action.
            actions.forEach { action ->
                ActionRow(action) { this@FlexBottomSheet.hideThen { onDismiss(); action.onClick() } }
            }
        }
    }
}

/**
 * Disabled rows cannot be clicked and get a grey title. Destructive rows force the red icon tone
 * over action.tone and a red title, but disabled wins for the title colour while the icon stays
 * red.
 */
@Composable
private fun ActionRow(action: SheetAction, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .flexClickable(
                onClick = onClick,
                enabled = action.enabled,
                shape = FlexShapeTokens.innerTile,
                pressedScale = 0.98f,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(
            icon = action.icon,
            tone = if (action.destructive) PastelTone.Red else action.tone,
            size = 40.dp,
            iconSize = 22.dp,
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                action.title,
                style = MaterialTheme.typography.titleMedium,
                color = when {
                    !action.enabled -> FlexColors.grey400
                    action.destructive -> FlexColors.red600
                    else -> FlexColors.grey900
                },
            )
            // A null or blank description omits both the spacer and the text, so the row shrinks
            // to its 64dp minimum.
            action.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(2.dp))
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = FlexColors.grey500,
                )
            }
        }
        Icon(FlexIcons.chevronRight, null, Modifier.size(18.dp), tint = FlexColors.grey300)
    }
}

/**
 * Lists state.offeredProviders. onDismiss is only the sheet's dismiss request; a pick calls onPick
 * and the bottom button calls onOpenAccount, each through hideThen.
 */
@Composable
internal fun ReanalyzeSheet(
    state: AiAccountState,
    onPick: (AiProvider) -> Unit,
    onOpenAccount: () -> Unit,
    onDismiss: () -> Unit,
) {
    FlexBottomSheet(
        onDismissRequest = onDismiss,
        title = "어느 AI로 다시 읽을까요?",
        subtitle = "같은 스캔(보정본)을 다시 읽어요. 지금 입력된 값은 새 결과로 바뀌어요.",
    ) {
        Column(Modifier.padding(horizontal = 12.dp)) {
            state.offeredProviders.forEach { provider ->
                ProviderRow(state = state, provider = provider) {
                    this@FlexBottomSheet.hideThen { onPick(provider) }
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // Only the label depends on serverMode; both labels call the same onOpenAccount.
        FlexTextButton(
            text = if (state.serverMode) "AI 설정" else "AI 계정 관리",
            onClick = { hideThen(onOpenAccount) },
            modifier = Modifier.padding(horizontal = FlexSheetDefaults.horizontalPadding - 12.dp),
        )
    }
}

/**
 * Row for one provider. It is clickable only when that provider is logged in and is tinted blue
 * when it is the active one.
 */
@Composable
private fun ProviderRow(
    state: AiAccountState,
    provider: AiProvider,
    onClick: () -> Unit,
) {
    val providerState = state.of(provider)
    val loggedIn = providerState.loggedIn
    // Requires loggedIn, so an active provider that is logged out is shown neither as active nor
    // with the badge.
    val isActive = loggedIn && state.activeProvider == provider
    // The first matching case wins. For example, an active, logged-in provider with exhausted
    // credit shows the credit warning instead of the active line, yet it keeps the blue background
    // and the badge.
    val status = when {
        !providerState.loggedIn -> "로그인이 필요해요"
        providerState.keyInvalid -> "API 키를 다시 확인해 주세요"
        providerState.credit == CreditStatus.EXHAUSTED -> "사용량이 부족할 수 있어요"
        isActive -> "지금 분석에 쓰는 AI예요"
        else -> "사용할 수 있어요"
    }
    // Fades between blue50 and transparent whenever the active provider changes, using the shared
    // state tween.
    val background by animateColorAsState(
        targetValue = if (isActive) FlexColors.blue50 else Color.Transparent,
        animationSpec = FlexMotion.stateTween(),
        label = "provider-row",
    )
    // Clipping before the background makes the animated tint follow the innerTile corners; the
    // click is disabled while the provider is logged out.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 68.dp)
            .clip(FlexShapeTokens.innerTile)
            .background(background)
            .flexClickable(
                onClick = onClick,
                enabled = loggedIn,
                shape = FlexShapeTokens.innerTile,
                pressedScale = 0.98f,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // CLAUDE gets one icon and every other provider gets the other.
        IconBadge(
            icon = if (provider == AiProvider.CLAUDE) Icons.Rounded.AutoAwesome
            else Icons.Rounded.Psychology,
            tone = if (loggedIn) PastelTone.Blue else PastelTone.Grey,
            size = 40.dp,
            iconSize = 22.dp,
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "${provider.displayName} (${provider.vendor})",
                style = MaterialTheme.typography.titleMedium,
                color = if (loggedIn) FlexColors.grey900 else FlexColors.grey400,
            )
            // Orange only for a logged-in provider with exhausted credit or an invalid key;
            // logged-out rows always use grey, even though their status is a warning.
            Text(
                status,
                style = MaterialTheme.typography.bodySmall,
                color = if (loggedIn &&
                    (providerState.credit == CreditStatus.EXHAUSTED || providerState.keyInvalid)
                ) FlexColors.orange600 else FlexColors.grey500,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        when {
            // The when has no else branch, so logged-out rows show no trailing badge or chevron.
            isActive -> FlexBadge(text = "사용 중")
            loggedIn -> Icon(FlexIcons.chevronRight, null, Modifier.size(18.dp), tint = FlexColors.grey300)
        }
    }
}

/**
 * UTC midnight of the date in epoch millis, the form the Material3 date picker state uses; for
 * example 1970-01-02 gives 86,400,000.
 */
internal fun LocalDate.toUtcMillis(): Long =
    atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * Reads the millis in UTC as well, so the device time zone cannot move the day; 86,399,999 still
 * gives 1970-01-01.
 */
internal fun Long.utcMillisToLocalDate(): LocalDate =
    Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate()

/**
 * Range picker in a sheet. Confirming needs only a start date; a missing end is treated as the
 * same day.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DateRangeSheet(
    initialStart: LocalDate?,
    initialEnd: LocalDate?,
    onConfirm: (LocalDate, LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // The initial dates only seed the remembered picker state; if initialStart or initialEnd
    // change later, the current selection is not reset.
    val state = rememberDateRangePickerState(
        initialSelectedStartDateMillis = initialStart?.toUtcMillis(),
        initialSelectedEndDateMillis = initialEnd?.toUtcMillis(),
    )
    // Read back from the picker on every recomposition, so the headline and the button follow each
    // tap.
    val start = state.selectedStartDateMillis?.utcMillisToLocalDate()
    val end = state.selectedEndDateMillis?.utcMillisToLocalDate()

    FlexBottomSheet(onDismissRequest = onDismiss, title = "기간 선택") {
        // Weight without fill lets the picker take the leftover sheet height up to 460dp without
        // forcing it, so the button below stays in the layout.
        DateRangePicker(
            state = state,
            modifier = Modifier
                .weight(1f, fill = false)
                .heightIn(max = 460.dp),
            title = null,
            headline = {
                Text(
                    text = when {
                        // Three states: no start yet, a start only (long date with a trailing
                        // tilde), and a full range as two month-day values.
                        start == null -> "시작일을 골라 주세요"
                        end == null -> "${KoreanFormat.dateLong(start)} ~"
                        else -> "${KoreanFormat.monthDay(start)} ~ ${KoreanFormat.monthDay(end)}"
                    },
                    modifier = Modifier.padding(
                        start = 24.dp,
                        end = 12.dp,
                        bottom = 8.dp,
                    ),
                    style = MaterialTheme.typography.titleLarge,
                    color = if (start == null) FlexColors.grey400 else FlexColors.grey900,
                )
            },
            showModeToggle = false,
            colors = DatePickerDefaults.colors(
                containerColor = FlexColors.white,
                weekdayContentColor = FlexColors.grey500,
                subheadContentColor = FlexColors.grey600,
                navigationContentColor = FlexColors.grey700,
                yearContentColor = FlexColors.grey800,
                currentYearContentColor = FlexColors.blue500,
                selectedYearContentColor = FlexColors.white,
                selectedYearContainerColor = FlexColors.blue500,
                dayContentColor = FlexColors.grey900,
                disabledDayContentColor = FlexColors.grey300,
                selectedDayContentColor = FlexColors.white,
                selectedDayContainerColor = FlexColors.blue500,
                todayContentColor = FlexColors.blue500,
                todayDateBorderColor = FlexColors.blue500,
                dayInSelectionRangeContainerColor = FlexColors.blue50,
                dayInSelectionRangeContentColor = FlexColors.blue600,
                dividerColor = FlexColors.grey200,
            ),
        )
        Spacer(Modifier.height(8.dp))
        // If only 3 May is picked, confirming sends (3 May, 3 May). The button is disabled without
        // a start, and the null check inside onClick also guards the captured value.
        FlexPrimaryButton(
            text = "적용",
            onClick = {
                if (start != null) hideThen { onConfirm(start, end ?: start) }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = FlexSheetDefaults.horizontalPadding),
            enabled = start != null,
        )
    }
}

// ── Feedback ──────────────────────────────────────────────────────────────────

/**
 * Full-screen confirmation after a save. Blocks touches while visible and
 * calls [onFinished] after a short hold.
 */
@Composable
internal fun SaveSuccessOverlay(
    visible: Boolean,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "저장했어요",
    subtitle: String? = null,
) {
    // Reduced motion swaps both 220ms fades for no transition at all.
    val reducedMotion = rememberReducedMotion()
    // The hold ends with the newest onFinished even if the caller passes a new lambda during that
    // second.
    val currentOnFinished by rememberUpdatedState(onFinished)
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = if (reducedMotion) EnterTransition.None else fadeIn(tween(220)),
        exit = if (reducedMotion) ExitTransition.None else fadeOut(tween(220)),
        label = "saveSuccess",
    ) {
        // Remembered inside the AnimatedVisibility content, so this flag and the effect below
        // begin together each time the content enters composition.
        var shown by remember { mutableStateOf(false) }
        // The hold starts once the content enters. If visible turns false, the content stays
        // composed during the exit fade; once it leaves, the coroutine is cancelled and onFinished
        // is not called.
        LaunchedEffect(Unit) {
            if (shown) return@LaunchedEffect
            shown = true
            delay(SUCCESS_HOLD_MILLIS)
            currentOnFinished()
        }
        // The 0.94 alpha white lets the screen behind show faintly through the overlay.
        Box(
            Modifier
                .fillMaxSize()
                .background(FlexColors.white.copy(alpha = 0.94f))
                .pointerInput(Unit) { awaitPointerEventScope { awaitPointerEvent() } },
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The title doubles as the check mark's content description, so accessibility
                // reads the same words.
                SuccessCheck(size = 76.dp, contentDescription = title)
                Spacer(Modifier.height(20.dp))
                Text(
                    title,
                    style = MaterialTheme.typography.headlineMedium,
                    color = FlexColors.grey900,
                )
                // A null or blank subtitle drops both the spacer and the text.
                subtitle?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        it,
                        style = MaterialTheme.typography.bodyMedium,
                        color = FlexColors.grey600,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 32.dp),
                    )
                }
            }
        }
    }
}

/**
 * Progress screen while the AI reads a scan: current step, a timing hint and
 * the elapsed seconds, refreshed once a second.
 */
@Composable
internal fun InventoryAnalysisView(
    step: AnalysisStep?,
    provider: AiProvider?,
    startedAt: Long,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holds the wall-clock time, refreshed by the loop below, so elapsed-time text recomposes each
    // second.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on startedAt, so a new start restarts the loop. The loop never ends on its own and is
    // cancelled when the view leaves composition.
    LaunchedEffect(startedAt) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // Whole seconds rounded down, clamped at zero if startedAt is ahead of now; 12,900 ms gives
    // 12.
    val elapsedSeconds = (((now - startedAt).coerceAtLeast(0L)) / 1000L).toInt()
    // Maps the steps to indices 0 to 2 for AnalysisProgressView; a null step is treated as the
    // first stage.
    val stage = when (step) {
        null, AnalysisStep.READING_TEXT -> 0
        AnalysisStep.ASKING_AI -> 1
        AnalysisStep.ORGANIZING -> 2
    }
    // The hint switches to the longer-wait text once 45 seconds have passed.
    val timingHint = if (elapsedSeconds < 45) {
        "보통 10~40초 걸려요."
    } else {
        "글씨가 많으면 조금 더 걸릴 수 있어요."
    }
    // The caption appears only from 2 seconds on: at 1 s it is null, at 2 s it reads "2초".
    AnalysisProgressView(
        currentStep = stage,
        modifier = modifier,
        title = "AI가 서류를 읽고 있어요",
        subtitle = "AI가 날짜·금액·품목을 찾고 있어요. $timingHint",
        activeStepCaption = if (elapsedSeconds >= 2) "${elapsedSeconds}초" else null,
        onCancel = onCancel,
        cancelText = "분석 멈추고 직접 입력",
    ) {
        Icon(Icons.Rounded.Inventory2, contentDescription = null)
    }
}

/**
 * Checks every AiProvider entry, not just the offered ones. It returns a provider only when
 * exactly one is logged in; none, or two or more, gives null.
 */
internal fun AiAccountState.singleLoggedInProvider(): AiProvider? =
    AiProvider.entries.filter { of(it).loggedIn }.singleOrNull()
