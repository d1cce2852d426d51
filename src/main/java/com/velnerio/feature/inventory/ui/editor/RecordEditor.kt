/*
 * Renders the review-and-edit screen for a scanned inventory record draft. RecordEditor validates
 * the draft, then picks either a split layout (photo beside the fields) or a single scrolling
 * column. It fills that layout with a table card or the per-field cards. Every edit leaves as a
 * DraftEvent through onEvent and nothing here changes the draft, so the caller must pass the
 * updated draft back before any field shows the change. Focus changes in the date, amount and
 * items fields set selectedField, which picks the highlighted region on the photo pane. Each of
 * those three cards swaps its source badge for a tappable "check needed" badge while its field is
 * in needsReview.
 */
package com.velnerio.feature.inventory.ui.editor

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.DriveFileMove
import androidx.compose.material.icons.automirrored.rounded.Notes
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.EditCalendar
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.scan.ExtractedFieldCard
import com.velnerio.core.ui.components.DatePickerSheet
import com.velnerio.core.ui.components.FlexCard
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexTextField
import com.velnerio.core.ui.components.Icon3D
import com.velnerio.core.ui.components.IconBadge
import com.velnerio.core.ui.components.ReviewMode
import com.velnerio.core.ui.components.ReviewModeTabs
import com.velnerio.core.ui.components.VerticalHairline
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.imeAwareContentPadding
import com.velnerio.core.ui.components.isWideLayout
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.inventory.model.DraftEvent
import com.velnerio.feature.inventory.model.DraftValidation
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryField
import com.velnerio.feature.inventory.model.KoreanText
import com.velnerio.feature.inventory.model.RecordDraft
import com.velnerio.feature.inventory.model.validate
import com.velnerio.feature.inventory.ui.common.CategoryPicker
import com.velnerio.feature.inventory.ui.common.DigitsTransformation
import com.velnerio.feature.inventory.ui.common.ScanPreviewCard
import com.velnerio.feature.inventory.ui.common.ScanStagePane
import com.velnerio.feature.inventory.ui.common.icon3d

/**
 * Badge label, also quoted inside the date, amount and items helper texts, so the badge a user
 * taps and the hint that names it always read the same.
 */
private const val NEEDS_CHECK = "확인 필요"

/** 이 폭 이상이면 화면을 사진 | 필드로 나눈다. */
private val WIDE_MIN_WIDTH = 640.dp

/**
 * Both layouts emit header, mode tabs, notices, field content and footer in that order; only where
 * the photo goes differs. Both branches attach the same caller-provided scrollState to the field
 * column, so the caller controls and can observe its scroll position.
 */
@Composable
fun RecordEditor(
    draft: RecordDraft,
    imagePath: String,
    onEvent: (DraftEvent) -> Unit,
    onOpenViewer: () -> Unit,
    innerPadding: PaddingValues,
    modifier: Modifier = Modifier,
    sourceBadge: String? = null,
    showValidation: Boolean = false,
    scrollState: ScrollState = rememberScrollState(),
    header: @Composable ColumnScope.() -> Unit = {},
    notices: @Composable ColumnScope.() -> Unit = {},
    footer: @Composable ColumnScope.() -> Unit = {},
    onMoveItems: (() -> Unit)? = null,
    /** 검토 모드 — 필드 카드 또는 표. */
    mode: ReviewMode? = ReviewMode.FIELDS,
    onModeChange: ((ReviewMode) -> Unit)? = null,
    /** 검토 컨텍스트(기본 true): "확인 필요" 플래그를 표시한다. false 면 needsReview 플래그를 숨긴다. */
    showFlags: Boolean = true,
) {
    // Keyed on draft, so validate() runs again only when an unequal draft arrives, not on
    // recompositions caused by focus or picker state.
    val validation = remember(draft) { draft.validate() }
    /** 포커스된 필드의 영역을 사진 쪽에 강조한다. 포커스가 빠지면 해제. */
    var selectedField by remember { mutableStateOf<InventoryField?>(null) }
    /** 넓은 폭 분할을 쓸 조건 — 넓은 화면 + 사진이 실제로 있을 때. */
    val wideLayout = isWideLayout()
    // A blank path means there is no photo: the split layout is refused and the stacked preview
    // card is skipped.
    val hasSource = imagePath.isNotBlank()
    /** 플래그 억제: showFlags=false 면 needsReview 를 비운 사본을 보여 준다. */
    val draftShown = if (showFlags) draft else draft.copy(needsReview = emptySet())

    // maxWidth is the width actually given to this box, not the device width. For example, 700dp
    // with a photo splits, 700dp with a blank imagePath stacks, and a wide device giving this box
    // only 600dp also stacks.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        /** 실제 화면 폭을 기준으로 분할 여부를 정한다. */
        val twoPane = wideLayout && maxWidth >= WIDE_MIN_WIDTH && hasSource

        /** 검토 모드별 본문 — 표 모드면 RecordTableCard, 아니면 필드 카드 스택. 두 레이아웃(분할/스택)이 공용. */
        val fieldsContent: @Composable ColumnScope.() -> Unit = {
            if (mode == ReviewMode.TABLE) {
                // Table mode receives showFlags directly, along with draftShown whose flags are
                // already emptied when showFlags is false; a null mode falls through to the field
                // cards.
                RecordTableCard(
                    draft = draftShown,
                    validation = validation,
                    onEvent = onEvent,
                    showValidation = showValidation,
                    showFlags = showFlags,
                    onMoveItems = onMoveItems,
                )
            } else {
                // A field that loses focus clears selectedField only if it is still the selected
                // one. If focus moves from DATE to AMOUNT and AMOUNT's gain arrives before DATE's
                // loss, the highlight stays on AMOUNT instead of being wiped.
                FieldSections(
                    scope = this,
                    draft = draftShown,
                    validation = validation,
                    imagePath = imagePath,
                    onEvent = onEvent,
                    sourceBadge = sourceBadge,
                    showValidation = showValidation,
                    onMoveItems = onMoveItems,
                    onFocusChange = { field, focused ->
                        if (focused) selectedField = field else if (selectedField == field) selectedField = null
                    },
                )
            }
        }
        /** 모드 토글 — onModeChange 가 있을 때만 위쪽에 노출. */
        val modeTabs: @Composable ColumnScope.() -> Unit = {
            if (onModeChange != null) {
                // A null mode is shown as FIELDS, matching the branch fieldsContent takes for
                // null.
                ReviewModeTabs(
                    mode = mode ?: ReviewMode.FIELDS,
                    onModeChange = onModeChange,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // Split layout: photo pane on the left, fields on the right; no preview card is added
        // because the photo is already on screen.
        if (twoPane) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .imeAwareContentPadding(innerPadding),
            ) {
                // Regions are read from the unfiltered draft; with no focused field the highlight
                // is null and nothing is outlined.
                ScanStagePane(
                    imagePath = imagePath,
                    highlight = selectedField?.let { draft.regions.get(it) },
                    onOpenViewer = onOpenViewer,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                )
                VerticalHairline()
                // Only this right half scrolls, while the photo pane stays put beside it; both
                // halves take weight 1f, so each gets half the row.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(scrollState)
                        .padding(horizontal = FlexV3.screenGutter, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
                ) {
                    header()
                    modeTabs()
                    notices()
                    fieldsContent()
                    footer()
                    // Extra 24dp below the footer so the last card is not flush with the bottom
                    // edge when scrolled to the end.
                    Spacer(Modifier.height(24.dp))
                }
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .imeAwareContentPadding(innerPadding)
                    .verticalScroll(scrollState)
                    .contentMaxWidth()
                    .padding(horizontal = FlexV3.screenGutter, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
            ) {
                header()
                modeTabs()
                // In the stacked layout the photo sits between the mode tabs and the notices as a
                // preview card, and tapping it opens the same viewer as the split pane.
                if (hasSource) {
                    FlexCard(
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(12.dp),
                    ) {
                        ScanPreviewCard(imagePath = imagePath, onOpen = onOpenViewer)
                    }
                }
                notices()
                fieldsContent()
                footer()
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

// ----------------------------------------------------------------------------------------------
// 필드 섹션 — 카테고리 / 일자 / 금액 / 품목 / 메모.

@Composable
private fun FieldSections(
    scope: ColumnScope,
    draft: RecordDraft,
    validation: DraftValidation,
    imagePath: String,
    onEvent: (DraftEvent) -> Unit,
    sourceBadge: String?,
    showValidation: Boolean,
    onMoveItems: (() -> Unit)?,
    onFocusChange: (InventoryField, Boolean) -> Unit,
) {
    // Emits the five cards in a fixed order into the caller's column, whose spacedBy gap separates
    // them.
    with(scope) {
        CategorySection(draft.category, onEvent)
        DateSection(draft, validation, imagePath, onEvent, sourceBadge, showValidation, onFocusChange)
        AmountSection(draft, validation, imagePath, onEvent, sourceBadge, onFocusChange)
        ItemsSection(draft, validation, imagePath, onEvent, sourceBadge, onMoveItems, onFocusChange)
        MemoSection(draft.memo, onEvent)
    }
}

/**
 * Category card: a header row with the category's 3D icon and description, then the picker. It is
 * a plain FlexCard, so it has no region, no badge and no focus tracking.
 */
@Composable
private fun CategorySection(category: InventoryCategory, onEvent: (DraftEvent) -> Unit) {
    FlexCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon3D(
                image = category.icon3d,
                size = 32.dp,
            )
            Spacer(Modifier.width(10.dp))
            Text("카테고리", style = MaterialTheme.typography.titleMedium, color = FlexColors.grey900, modifier = Modifier.weight(1f))
            Text(category.description, style = MaterialTheme.typography.labelLarge, color = FlexColors.grey500)
        }
        Spacer(Modifier.height(14.dp))
        // remember(onEvent) keeps one onSelect lambda across recompositions until onEvent itself
        // changes, so the picker is not handed a new callback on every pass.
        CategoryPicker(selected = category, onSelect = remember(onEvent) { { onEvent(DraftEvent.Category(it)) } })
    }
}

/** 일자 카드 — 8자리 숫자 입력과 달력 선택. AI가 해석하지 못한(needsReview=DATE) 경우 "확인 필요" 배지를 단다. */
@Composable
private fun DateSection(
    draft: RecordDraft,
    validation: DraftValidation,
    imagePath: String,
    onEvent: (DraftEvent) -> Unit,
    sourceBadge: String?,
    showValidation: Boolean,
    onFocusChange: (InventoryField, Boolean) -> Unit,
) {
    // The same requester goes to the card and to the text field.
    val bringIntoView = remember { BringIntoViewRequester() }
    val focusManager = LocalFocusManager.current
    // Saveable, so an open date sheet stays open across configuration changes such as rotation.
    var showPicker by rememberSaveable { mutableStateOf(false) }
    /** "확인 필요"는 needsReview=DATE 일 때만 켠다. */
    val aiFailed = InventoryField.DATE in draft.needsReview
    // Partial input such as "2026" (4 digits) counts as too short; an empty field is handled
    // separately as awaitingInput.
    val typedTooShort = draft.dateDigits.isNotEmpty() && draft.dateDigits.length < 8
    val awaitingInput = draft.dateDigits.isEmpty()
    /** 8자리를 다 채웠거나 검증 표시 중일 때만 날짜 오류를 보인다. */
    val dateFieldError = validation.dateInvalid && (draft.dateDigits.length == 8 || showValidation)
    // First match wins: a shown error, then an empty flagged field, then a flagged field with
    // digits, then the parsed long date or a hint. For example, "2026" with no flag and no parsed
    // date gives the 8-digit hint, while an empty unflagged field gives the general hint.
    val helper = when {
        dateFieldError -> "날짜를 확인해 주세요 (예: 2026-11-10)"
        awaitingInput && aiFailed ->
            "AI가 읽지 못했어요 · 직접 입력하거나 달력에서 골라 주세요"
        aiFailed -> {
            // If validation has no date, the label is empty and the text starts with " · ".
            // removePrefix drops that separator, leaving only the prompt.
            val dateLabel = validation.date?.let(KoreanFormat::dateLong) ?: ""
            "$dateLabel · 맞으면 '$NEEDS_CHECK'를 눌러 주세요".removePrefix(" · ")
        }
        else -> validation.date?.let(KoreanFormat::dateLong)
            ?: if (typedTooShort) "숫자 8자리로 입력해요 (예: 20261110)" else "숫자만 입력하면 자동으로 정리돼요"
    }
    // Tapping the check-needed badge sends MarkChecked for DATE; when the field is not flagged the
    // badge is the source label and has no click handler.
    ExtractedFieldCard(
        title = InventoryField.DATE.label,
        icon = Icons.Rounded.CalendarMonth,
        imagePath = imagePath,
        region = draft.regions.date,
        onRegionChange = remember(onEvent) { { onEvent(DraftEvent.Region(InventoryField.DATE, it)) } },
        // 확인이 필요하면 "확인 필요", 아니면 출처 배지.
        badge = if (aiFailed) NEEDS_CHECK else sourceBadge,
        bringIntoViewRequester = bringIntoView,
        onBadgeClick = if (aiFailed) remember(onEvent) {
            { onEvent(DraftEvent.MarkChecked(InventoryField.DATE)) }
        } else null,
    ) {
        // The stored value stays raw digits. DigitsTransformation.Date only changes how they are
        // shown, so DateDigits events carry unformatted input.
        FlexTextField(
            value = draft.dateDigits,
            onValueChange = { onEvent(DraftEvent.DateDigits(it)) },
            modifier = Modifier.fillMaxWidth().onFocusChanged { onFocusChange(InventoryField.DATE, it.isFocused) },
            placeholder = "2026-11-10",
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Next,
            keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
            visualTransformation = DigitsTransformation.Date,
            isError = dateFieldError,
            supportingText = helper,
            bringIntoViewRequester = bringIntoView,
            trailingIcon = {
                FlexIconButton(
                    icon = Icons.Rounded.EditCalendar,
                    contentDescription = "달력에서 날짜 고르기",
                    onClick = { showPicker = true },
                    tint = FlexColors.blue500,
                )
            },
            textStyle = MaterialTheme.typography.titleMedium.withTabularNumbers(),
        )
    }

    // Confirming closes the sheet, then sends DatePicked. The sheet opens on the currently
    // validated date, if there is one.
    if (showPicker) {
        DatePickerSheet(
            initialDate = validation.date,
            title = "서류 날짜",
            onConfirm = {
                showPicker = false
                onEvent(DraftEvent.DatePicked(it))
            },
            onDismiss = { showPicker = false },
        )
    }
}

/** 금액 카드 — 입력 중 읽기 쉬운 한글 금액을 헬퍼로 보여준다. */
@Composable
private fun AmountSection(
    draft: RecordDraft,
    validation: DraftValidation,
    imagePath: String,
    onEvent: (DraftEvent) -> Unit,
    sourceBadge: String?,
    onFocusChange: (InventoryField, Boolean) -> Unit,
) {
    val bringIntoView = remember { BringIntoViewRequester() }
    val focusManager = LocalFocusManager.current
    /** "확인 필요"는 needsReview=AMOUNT 일 때만 켠다. */
    val needsCheck = InventoryField.AMOUNT in draft.needsReview
    // A parsed amount wins: the helper is its Korean words, plus the zero-count check prompt when
    // AMOUNT is flagged. Without a parsed amount it shows the could-not-read message if flagged,
    // otherwise the VAT-included total hint. Unlike the date card, this field never shows an error
    // state.
    val helper = validation.amount?.let {
        val words = KoreanText.amountWords(it)
        if (needsCheck) "$words · 0의 개수를 보고 맞으면 '$NEEDS_CHECK'를 눌러 주세요" else words
    } ?: if (needsCheck) "AI가 읽지 못했어요 · 직접 입력해 주세요" else "부가세를 포함한 최종 합계를 적어 주세요"
    ExtractedFieldCard(
        title = InventoryField.AMOUNT.label,
        icon = Icons.Rounded.Payments,
        imagePath = imagePath,
        region = draft.regions.amount,
        onRegionChange = remember(onEvent) { { onEvent(DraftEvent.Region(InventoryField.AMOUNT, it)) } },
        badge = if (needsCheck) NEEDS_CHECK else sourceBadge,
        bringIntoViewRequester = bringIntoView,
        onBadgeClick = if (needsCheck) remember(onEvent) {
            { onEvent(DraftEvent.MarkChecked(InventoryField.AMOUNT)) }
        } else null,
    ) {
        // Next moves focus to the field below; the stored value stays raw digits and the won
        // suffix and formatting are display only.
        FlexTextField(
            value = draft.amountDigits,
            onValueChange = { onEvent(DraftEvent.AmountDigits(it)) },
            modifier = Modifier.fillMaxWidth().onFocusChanged { onFocusChange(InventoryField.AMOUNT, it.isFocused) },
            placeholder = "0",
            suffix = "원",
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Next,
            keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
            supportingText = helper,
            visualTransformation = DigitsTransformation.Amount,
            bringIntoViewRequester = bringIntoView,
            textStyle = MaterialTheme.typography.headlineMedium.withTabularNumbers(),
        )
    }
}

@Composable
private fun ItemsSection(
    draft: RecordDraft,
    validation: DraftValidation,
    imagePath: String,
    onEvent: (DraftEvent) -> Unit,
    sourceBadge: String?,
    onMoveItems: (() -> Unit)?,
    onFocusChange: (InventoryField, Boolean) -> Unit,
) {
    val bringIntoView = remember { BringIntoViewRequester() }
    /** "확인 필요"는 needsReview=ITEMS 일 때만 켠다. */
    val needsCheck = InventoryField.ITEMS in draft.needsReview
    // Whitespace-only text counts as blank. It shows the example helper even when ITEMS is
    // flagged, and it hides the move button.
    val itemsBlank = draft.itemsText.isBlank()
    // The item count is the size of validation's parsed item list, not a count of separators typed
    // in the field.
    val helper = when {
        itemsBlank -> "예) 떡볶이 1개, 김치만두 3개"
        needsCheck -> "${validation.items.size}개 품목 · 맞으면 '$NEEDS_CHECK'를 눌러 주세요"
        else -> "${validation.items.size}개 품목 · 쉼표(,)나 줄바꿈으로 나눠 적어요"
    }
    ExtractedFieldCard(
        title = InventoryField.ITEMS.label,
        icon = Icons.Rounded.Inventory2,
        imagePath = imagePath,
        region = draft.regions.items,
        onRegionChange = remember(onEvent) { { onEvent(DraftEvent.Region(InventoryField.ITEMS, it)) } },
        badge = if (needsCheck) NEEDS_CHECK else sourceBadge,
        bringIntoViewRequester = bringIntoView,
        onBadgeClick = if (needsCheck) remember(onEvent) {
            { onEvent(DraftEvent.MarkChecked(InventoryField.ITEMS)) }
        } else null,
    ) {
        // Multi-line field that grows from 3 to 12 lines; the Default IME action is used instead
        // of Next, so no keyboard action moves focus away from it.
        FlexTextField(
            value = draft.itemsText,
            onValueChange = { onEvent(DraftEvent.Items(it)) },
            modifier = Modifier.fillMaxWidth().onFocusChanged { onFocusChange(InventoryField.ITEMS, it.isFocused) },
            placeholder = "떡볶이 1개, 김치만두 3개",
            imeAction = ImeAction.Default,
            singleLine = false,
            minLines = 3,
            supportingText = helper,
            bringIntoViewRequester = bringIntoView,
            maxLines = 12,
        )
        // 품목이 비어 있지 않을 때만 옮기기 버튼을 보인다.
        if (onMoveItems != null && !itemsBlank) {
            Spacer(Modifier.height(12.dp))
            FlexSecondaryButton(
                text = "다른 카테고리로 옮기기",
                onClick = onMoveItems,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.AutoMirrored.Rounded.DriveFileMove,
            )
        }
    }
}

/**
 * Optional memo card with no region, badge or onFocusChange callback, so focusing it never sets a
 * photo highlight.
 */
@Composable
private fun MemoSection(memo: String, onEvent: (DraftEvent) -> Unit) {
    // The same requester is attached to the whole card and to the text field.
    val bringIntoView = remember { BringIntoViewRequester() }
    FlexCard(
        modifier = Modifier.fillMaxWidth().bringIntoViewRequester(bringIntoView),
        contentPadding = PaddingValues(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(Icons.AutoMirrored.Rounded.Notes, size = 32.dp, iconSize = 18.dp)
            Spacer(Modifier.width(10.dp))
            Text("메모", style = MaterialTheme.typography.titleMedium, color = FlexColors.grey900, modifier = Modifier.weight(1f))
            Text("선택", style = MaterialTheme.typography.labelLarge, color = FlexColors.grey400)
        }
        Spacer(Modifier.height(14.dp))
        // The character counter appears only past 450 characters (451 shows "451/500"); this field
        // itself does not cap the length.
        FlexTextField(
            value = memo,
            onValueChange = { onEvent(DraftEvent.Memo(it)) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "거래처, 특이사항 등을 적어 두세요",
            imeAction = ImeAction.Default,
            singleLine = false,
            minLines = 2,
            supportingText = if (memo.length > 450) "${memo.length}/500" else null,
            bringIntoViewRequester = bringIntoView,
        )
    }
}
