/*
 * Renders a bottom sheet for exporting, where the user picks a file format from a radio-style
 * list, chooses between saving and sharing, and confirms with one primary button.
 * ExportOptionsSheet owns the selection and export-in-progress state and hands plain values and
 * callbacks to ExportOptionsBody, which lays out the format rows, the segmented save/share tabs,
 * an optional caller slot and the confirm button. FormatRow, SelectionMark and DestinationHint
 * animate their colours, scale and text, and every animation drops to snap or no transition when
 * rememberReducedMotion reports reduced motion. ExportSwitchRow and ExportSummaryCard are
 * standalone building blocks that callers can place in the extraContent slot.
 */
package com.velnerio.core.export

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.SaveAlt
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.FlexPressIndication
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.components.PastelTone
import com.velnerio.core.ui.components.SegmentedTabs
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.components.performTickHaptic
import com.velnerio.core.ui.components.pressScale
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexPreviews
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.FlexTheme
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.core.ui.theme.withTabularNumbers

/**
 * Shown whenever the caller passes a null or blank subtitle.
 */
private const val DEFAULT_SUBTITLE = "형식을 골라 저장하거나 공유해요"

/**
 * 재사용 가능한 "내보내기 옵션" 시트.
 *
 *  - 단일 시트 안에서 [형식 선택 → 액션 버튼] 두 단계를 처리한다.
 *  - 형식 선택과 저장/공유 선택은 `rememberSaveable` 로 보존된다.
 *  - [extraContent] 슬롯을 통해 호출별 추가 양식을 끼워넣을 수 있다.
 */
@Composable
fun ExportOptionsSheet(
    title: String,
    onDismiss: () -> Unit,
    onExport: (ExportFormat, share: Boolean) -> Unit,
    /** 호출부 추가 양식 영역. */
    extraContent: (@Composable () -> Unit)? = null,
    subtitle: String? = null,
    formats: List<ExportFormat> = ExportFormat.entries,
    /** 초기에 선택된 형식. */
    initialFormat: ExportFormat = ExportFormat.XLSX,
    /** 초기 액션(저장/공유) — 기본은 "저장하기". */
    initialShare: Boolean = false,
) {
    // Duplicates are removed so each format row appears once, and an empty list falls back to
    // every ExportFormat entry so first() below cannot throw; for example [PDF, PDF] becomes
    // [PDF].
    val normalizedFormats = remember(formats) { formats.distinct().ifEmpty { ExportFormat.entries.toList() } }
    // With no remember keys, initialFormat and initialShare are read only on the first
    // composition, and later changes to those arguments are ignored while the saved values survive
    // recreation.
    var selectedFormat by rememberSaveable { mutableStateOf(initialFormat) }
    var shareSelected by rememberSaveable { mutableStateOf(initialShare) }
    // 목록에 없는 형식이 선택돼 있으면 첫 번째 형식을 보여준다.
    val effectiveFormat = if (selectedFormat in normalizedFormats) selectedFormat else normalizedFormats.first()
    // 내보내기가 시작되면 선택 변경과 중복 실행을 막는다.
    var exporting by remember { mutableStateOf(false) }
    // The confirm callback may run after later recompositions, so it calls whichever onExport and
    // onDismiss the caller passed most recently rather than the ones captured at the first
    // composition.
    val currentOnExport by rememberUpdatedState(onExport)
    val currentOnDismiss by rememberUpdatedState(onDismiss)

    // A dismiss request from the sheet itself goes straight to onDismiss and bypasses the
    // exporting guard and the export callback.
    FlexBottomSheet(
        onDismissRequest = onDismiss,
        title = title,
        subtitle = subtitle?.takeIf { it.isNotBlank() } ?: DEFAULT_SUBTITLE,
    ) {
        // Both change callbacks ignore input while exporting is true, so the format and share
        // values frozen at confirm time cannot change before the deferred export runs.
        ExportOptionsBody(
            formats = normalizedFormats,
            selected = effectiveFormat,
            onSelect = { if (!exporting) selectedFormat = it },
            share = shareSelected,
            onShareChange = { if (!exporting) shareSelected = it },
            extraContent = extraContent,
            onConfirm = {
                if (!exporting) {
                    // Set before the deferred call so a second tap arriving before the callback
                    // runs is ignored; this flag uses remember rather than rememberSaveable, so it
                    // resets to false if the composition is recreated.
                    exporting = true
                    // The share choice is copied into a local so the deferred call uses the value
                    // at the moment of the tap.
                    val share = shareSelected
                    // 시트를 닫은 뒤 내보내기와 닫힘 콜백을 차례로 호출한다.
                    hideThen {
                        // Export runs before dismiss in this order, and effectiveFormat is the
                        // list-adjusted value, so an initialFormat missing from the list exports
                        // the first listed format instead; for example, with formats [PDF] and the
                        // default XLSX, PDF is exported.
                        currentOnExport(effectiveFormat, share)
                        currentOnDismiss()
                    }
                }
            },
        )
    }
}

/**
 * Declared on ColumnScope so the scrolling section can use weight; it expects to be placed
 * directly inside the sheet's column content.
 */
@Composable
internal fun ColumnScope.ExportOptionsBody(
    formats: List<ExportFormat>,
    selected: ExportFormat,
    onSelect: (ExportFormat) -> Unit,
    share: Boolean,
    onShareChange: (Boolean) -> Unit,
    extraContent: (@Composable () -> Unit)?,
    onConfirm: () -> Unit,
) {
    // With weight(1f, fill = false), this section takes only the height it needs and at most the
    // remaining space, then scrolls, so the confirm button below stays on screen even when
    // extraContent is tall.
    Column(
        modifier = Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = FlexSheetDefaults.horizontalPadding),
    ) {
        // ── 단계 본문: 형식 선택 + 액션 선택.
        Spacer(Modifier.height(20.dp))
        OptionCaption("파일 형식")
        Spacer(Modifier.height(10.dp))
        // selectableGroup marks the rows as one group for accessibility, which pairs with the
        // RadioButton role each FormatRow sets.
        Column(
            modifier = Modifier.selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Exactly one row is marked selected as long as selected is one of the given formats,
            // which ExportOptionsSheet ensures through effectiveFormat.
            formats.forEach { format ->
                FormatRow(
                    format = format,
                    selected = format == selected,
                    onClick = { onSelect(format) },
                )
            }
        }

        Spacer(Modifier.height(28.dp))
        OptionCaption("보내는 방법")
        Spacer(Modifier.height(10.dp))
        // Index 0 means save and index 1 means share; onSelect maps any other index to false,
        // which is save.
        SegmentedTabs(
            options = listOf("저장하기", "공유하기"),
            selectedIndex = if (share) 1 else 0,
            onSelect = { onShareChange(it == 1) },
        )
        Spacer(Modifier.height(10.dp))
        DestinationHint(share = share)

        // The caller slot is placed after the fixed options and inside the scroll area, so its
        // content scrolls together with them.
        if (extraContent != null) {
            Spacer(Modifier.height(24.dp))
            extraContent()
        }
        Spacer(Modifier.height(8.dp))
    }

    // The button label and icon are recomputed from the current format and share values, so they
    // always match what onConfirm will export.
    val ctaText = ctaText(format = selected, share = share)
    val ctaIcon = if (share) Icons.Rounded.Share else Icons.Rounded.SaveAlt
    // The button sits outside the scrolling Column, so it stays pinned below the options
    // regardless of scroll position.
    FlexPrimaryButton(
        text = ctaText,
        onClick = onConfirm,
        modifier = Modifier
            .padding(
                start = FlexSheetDefaults.horizontalPadding,
                top = 16.dp,
                end = FlexSheetDefaults.horizontalPadding,
            )
            .fillMaxWidth(),
        icon = ctaIcon,
    )
}

/** 주요 버튼의 행동 라벨 — 파일 형식과 보내는 방법을 한 문장으로 묶는다. */
fun ctaText(format: ExportFormat, share: Boolean): String =
    "${format.title}로 ${if (share) "공유하기" else "저장하기"}"

/** 선택 축의 이름 — 파일 형식/보내는 방법 라벨. */
@Composable
private fun OptionCaption(text: String) {
    // Used for both option group captions, giving them the same style and colour.
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        color = FlexColors.grey600,
    )
}

/** 선택한 목적지가 실제로 무엇을 뜻하는지 짧게 확인해 준다(파일 저장이냐 외부 앱이냐). */
@Composable
private fun DestinationHint(share: Boolean) {
    // Read once per composition and used to pick the transition spec, so the setting applies to
    // the next change of share.
    val reducedMotion = rememberReducedMotion()
    // The fade-out uses 150 ms, which is shorter than the default stateTween used for the fade-in,
    // so the old hint clears before the new one finishes appearing.
    AnimatedContent(
        targetState = share,
        transitionSpec = {
            if (reducedMotion) EnterTransition.None togetherWith ExitTransition.None
            else fadeIn(FlexMotion.stateTween()) togetherWith
                fadeOut(FlexMotion.stateTween(durationMillis = 150))
        },
        label = "exportDestinationHint",
    ) { sharing ->
        Text(
            text = if (sharing) {
                "메시지·메일 앱 등 외부 앱으로 바로 보내요"
            } else {
                "보관할 폴더를 직접 골라서 저장해요"
            },
            style = MaterialTheme.typography.bodySmall,
            color = FlexColors.grey500,
        )
    }
}

/** 파일 형식 카드 행 — 선택 상태를 배경 틴트 + 체크 표식 + 접근성 시맨틱으로 동시 표현. */
@Composable
private fun FormatRow(
    format: ExportFormat,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // One reduced-motion value drives both background animations and is passed down to
    // SelectionMark, so the whole row switches between snapping and animating together.
    val reducedMotion = rememberReducedMotion()
    // 선택 시 배경 틴트와 아이콘 컨테이너가 부드럽게 전환된다.
    val rowContainer by animateColorAsState(
        targetValue = if (selected) FlexColors.blue50 else FlexColors.grey50,
        animationSpec = if (reducedMotion) snap() else FlexMotion.stateTween(),
        label = "formatRowBg",
    )
    // A selected row shows a white icon tile on its blue tint, while an unselected row shows the
    // format's own pastel container.
    val iconContainer by animateColorAsState(
        targetValue = if (selected) FlexColors.white else format.tone.container,
        animationSpec = if (reducedMotion) snap() else FlexMotion.stateTween(),
        label = "formatIconBg",
    )
    // enabled = !selected makes tapping the already selected row a no-op, while the separate
    // semantics block still reports the selected state to accessibility services.
    Row(
        // 눌렀을 때 0.98 scale 적용.
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) { this.selected = selected }
            .flexClickable(
                onClick = onClick,
                enabled = !selected,
                shape = FlexShapeTokens.innerTile,
                pressedScale = FlexMotion.PressedScaleRow,
                role = Role.RadioButton,
            )
            .background(rowContainer)
            .heightIn(min = 76.dp)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 파일 형식 아이콘 컨테이너 — 선택 시 흰 표면, 비선택은 형식별 파스텔 컨테이너.
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(color = iconContainer, shape = FlexShapeTokens.iconContainer),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is decorative with a null description, because the format title text next
            // to it carries the meaning.
            Icon(
                imageVector = format.icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = format.tone.content,
            )
        }
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            // alignByBaseline lines up the title and the smaller extension label on their text
            // baselines despite their different font sizes.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = format.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = FlexColors.grey900,
                    modifier = Modifier.alignByBaseline(),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = ".${format.extension}",
                    style = MaterialTheme.typography.bodySmall,
                    color = FlexColors.grey500,
                    modifier = Modifier.alignByBaseline(),
                )
            }
            Spacer(Modifier.height(2.dp))
            Text(
                text = format.description,
                style = MaterialTheme.typography.bodyMedium,
                color = FlexColors.grey600,
            )
        }
        Spacer(Modifier.width(12.dp))
        // 선택 표식 — 채워진 pop-in 체크.
        SelectionMark(selected = selected, reducedMotion = reducedMotion)
    }
}

/** 선택 표식 — 원형 배경 + 스프링으로 튀어나오는 체크. 비선택은 외곽 링만 남는다. */
@Composable
private fun SelectionMark(selected: Boolean, reducedMotion: Boolean) {
    // Fill and ring both turn blue500 when selected, so the mark reads as a solid circle;
    // unselected, the white fill leaves only the grey ring visible.
    val fillColor by animateColorAsState(
        targetValue = if (selected) FlexColors.blue500 else FlexColors.white,
        animationSpec = if (reducedMotion) snap() else FlexMotion.stateTween(150),
        label = "selectionFill",
    )
    val ringColor by animateColorAsState(
        targetValue = if (selected) FlexColors.blue500 else FlexColors.grey300,
        animationSpec = if (reducedMotion) snap() else FlexMotion.stateTween(150),
        label = "selectionRing",
    )
    // The check's scale animates from 0 to 1 on selection; at 0 the icon takes no visible space,
    // and snap applies the change instantly under reduced motion.
    val checkScale by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = if (reducedMotion) snap() else FlexMotion.popSpring(),
        label = "selectionCheck",
    )
    Box(
        modifier = Modifier
            .size(24.dp)
            .background(color = fillColor, shape = CircleShape)
            .border(width = 2.dp, color = ringColor, shape = CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = FlexIcons.check,
            contentDescription = null,
            modifier = Modifier
                .size(16.dp)
                // 비선택 상태에서는 scale 0 으로 숨겨 진입 애니메이션이 선택 순간 튀어나오게 한다.
                .graphicsLayer {
                    scaleX = checkScale
                    scaleY = checkScale
                    // Alpha is clamped to 0..1 so any overshoot of the animated scale cannot
                    // produce an out-of-range alpha, while the scale itself is left unclamped.
                    alpha = checkScale.coerceIn(0f, 1f)
                },
            tint = FlexColors.white,
        )
    }
}

/**
 * Each of these when expressions covers the enum without an else branch, so adding an ExportFormat
 * entry fails compilation until every property below handles it.
 */
private val ExportFormat.title: String
    get() = when (this) {
        ExportFormat.XLSX -> "엑셀"
        ExportFormat.PDF -> "PDF"
    }

private val ExportFormat.description: String
    get() = when (this) {
        ExportFormat.XLSX -> "표로 열어 정리·편집해요"
        ExportFormat.PDF -> "보기 좋은 문서로 인쇄·전달해요"
    }

private val ExportFormat.icon: ImageVector
    get() = when (this) {
        ExportFormat.XLSX -> Icons.Rounded.TableChart
        ExportFormat.PDF -> Icons.Rounded.PictureAsPdf
    }

/** 형식별 파스텔 톤 — 양식별로 대표 색을 부여해 한눈에 구분되도록 한다.
 *  XLSX=그린 / PDF=레드. */
private val ExportFormat.tone: PastelTone
    get() = when (this) {
        ExportFormat.XLSX -> PastelTone.Green
        ExportFormat.PDF -> PastelTone.Red
    }

/**
 * 옵션 행 — 레이블 + 부가 설명(선택) + Switch.
 *
 * 터치 타깃은 행 전체.
 * Switch track 은 [FlexColors.blue500] / [FlexColors.grey200] 로 같은 family 톤.
 */
@Composable
fun ExportSwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
    enabled: Boolean = true,
) {
    // A single interaction source is shared by pressScale and toggleable, so the presses that
    // toggleable records are the ones that drive the scale-down.
    val interactionSource = remember { MutableInteractionSource() }
    val haptic = LocalHapticFeedback.current
    // 행 어디를 눌러도 토글 + 틱 햅틱 + 눌릴 때 영역 전체가 0.98로 눌리는 피드백.
    val onToggle: (Boolean) -> Unit = { newValue ->
        haptic.performTickHaptic()
        onCheckedChange(newValue)
    }
    // The whole row is the toggle target with the Switch role; FlexSwitch below only draws the
    // state and has no click handling of its own.
    Row(
        modifier = modifier
            .fillMaxWidth()
            // 눌릴 때 부드러운 스케일 다운.
            .pressScale(interactionSource, pressedScale = FlexMotion.PressedScaleRow, enabled = enabled)
            .toggleable(
                value = checked,
                interactionSource = interactionSource,
                indication = SwitchRowPress,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onToggle,
            )
            .heightIn(min = 64.dp)
            .padding(vertical = 10.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.45f },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight on the text column lets it take the remaining width, so long titles wrap
        // instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                color = FlexColors.grey900,
                fontWeight = FontWeight.SemiBold,
            )
            // A null or blank description omits both the text and its spacer, so single-line rows
            // have no extra gap.
            if (!description.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = FlexColors.grey500,
                )
            }
        }
        Spacer(Modifier.width(16.dp))
        // ── Switch 본체 ──────────────────────────────────────────────────────
        // 크기: 50x30dp, 썸 24dp. 3dp 여백으로 필 형태를 지킵니다.
        FlexSwitch(checked = checked)
    }
}

/**
 * These sizes together define the switch geometry. The track padding leaves a 44 by 24 dp content
 * area, the thumb fills its height, and the thumb can travel the leftover width.
 */
private val SwitchWidth: Dp = 50.dp
private val SwitchHeight: Dp = 30.dp
private val SwitchPadding: Dp = 3.dp
/**
 * 30 − 2×3 = 24 dp, so the thumb exactly fills the padded track height.
 */
private val SwitchThumb: Dp = SwitchHeight - SwitchPadding * 2   // 24dp
/**
 * 50 − 2×3 − 24 = 20 dp; offsetting the thumb by this amount from CenterStart puts its right edge
 * at the padded track's right edge.
 */
private val SwitchTravel: Dp = SwitchWidth - SwitchPadding * 2 - SwitchThumb  // 20dp
private val SwitchRowPressOutset: Dp = 12.dp

/**
 * 옵션 행 전체 눌림 효과 — [SwitchRowPressOutset] 만큼 좌우로 확장한 16dp 둥근 모서리 모양.
 */
private val SwitchRowPress = FlexPressIndication(
    shape = object : Shape {
        // The outline reaches outset pixels beyond both side edges but keeps the row's exact
        // height; for example, a 300 px row at density 2 gives a rect from −24 to 324 px with 32
        // px corners.
        override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
            val outset = with(density) { SwitchRowPressOutset.toPx() }
            val radius = with(density) { 16.dp.toPx() }
            return Outline.Rounded(
                RoundRect(
                    left = -outset,
                    top = 0f,
                    right = size.width + outset,
                    bottom = size.height,
                    cornerRadius = CornerRadius(radius, radius),
                ),
            )
        }
    },
)

/** 커스텀 플렉스 스위치 — 썸에 그림자 + 스프링으로 이동하는 썸 애니메이션. */
@Composable
private fun FlexSwitch(checked: Boolean) {
    // Colour and thumb position animate independently, with a tween for the track and a spring for
    // the thumb, and both snap when reduced motion is on.
    val reducedMotion = rememberReducedMotion()
    val trackColor by animateColorAsState(
        targetValue = if (checked) FlexColors.blue500 else FlexColors.grey200,
        animationSpec = if (reducedMotion) snap() else FlexMotion.stateTween(),
        label = "switchTrack",
    )
    val thumbOffset by animateDpAsState(
        targetValue = if (checked) SwitchTravel else 0.dp,
        animationSpec = if (reducedMotion) snap() else FlexMotion.slideSpring(),
        label = "switchThumb",
    )
    // The padding is applied after the background, so the track colour fills the full 50 by 30 dp
    // while the thumb is laid out inside the inset area.
    Box(
        modifier = Modifier
            .size(width = SwitchWidth, height = SwitchHeight)
            .background(color = trackColor, shape = CircleShape)
            .padding(SwitchPadding),
        contentAlignment = Alignment.CenterStart,
    ) {
        // 썸 — 흰색 원 + 그림자(공통 FlexColors.shadow) 로 트랙 위에 살짝 떠 보이게.
        Box(
            modifier = Modifier
                .offset(x = thumbOffset)
                .size(SwitchThumb)
                .shadow(
                    elevation = 2.dp,
                    shape = CircleShape,
                    ambientColor = FlexColors.shadow,
                    spotColor = FlexColors.shadow,
                )
                .background(color = FlexColors.white, shape = CircleShape),
        )
    }
}

/**
 * 작업 요약 카드 — 라벨 + 타이틀 + 부가 정보([detail], 선택).
 */
@Composable
fun ExportSummaryCard(
    label: String,
    title: String,
    modifier: Modifier = Modifier,
    detail: String? = null,
) {
    // The background shape is drawn before the padding, so the tint covers the padded area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(color = FlexColors.grey50, shape = FlexShapeTokens.innerTile)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = FlexColors.grey500,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            color = FlexColors.grey900,
        )
        // tabular numbers give every digit the same width, so numeric details line up in their
        // columns.
        if (!detail.isNullOrBlank()) {
            Spacer(Modifier.height(2.dp))
            Text(
                text = detail,
                style = MaterialTheme.typography.bodyMedium.withTabularNumbers(),
                color = FlexColors.grey600,
            )
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// 프리뷰 — 시트 본문.
// ─────────────────────────────────────────────────────────────────────────────

@FlexPreviews
@Composable
private fun ExportOptionsBodyPreview() {
    // The body is previewed with fixed state and no-op callbacks, so taps in the preview change
    // nothing.
    FlexTheme {
        FlexBottomSheet(
            onDismissRequest = {},
            title = "사용내역 내보내기",
            subtitle = "형식을 골라 저장하거나 공유해요",
        ) {
            ExportOptionsBody(
                formats = ExportFormat.entries,
                selected = ExportFormat.XLSX,
                onSelect = {},
                share = false,
                onShareChange = {},
                extraContent = null,
                onConfirm = {},
            )
        }
    }
}
