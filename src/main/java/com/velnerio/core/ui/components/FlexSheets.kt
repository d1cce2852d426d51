/*
 * Builds modal bottom sheets on Material3's ModalBottomSheet, plus the input bodies placed inside
 * them. EditTextSheet, ChoiceSheet and DatePickerSheet each open a FlexBottomSheet and put a body
 * composable in it. The body holds the transient input state and reports one final value through
 * onSubmit. The sheet wraps that value in hideThen from its FlexBottomSheetScope before the
 * caller's onConfirm receives it. ChoiceSheetBody and DatePickerSheetBody block repeat submits
 * with a submitted flag. Two top-level helpers convert between LocalDate and the UTC-midnight
 * millis that DatePicker state uses.
 */
package com.velnerio.core.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerColors
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * VelneRio 하단 시트 모음.
 *
 * - [FlexBottomSheet] : 타이틀 + 콘텐츠를 갖춘 베이스. 콘텐츠 스코프는 [FlexBottomSheetScope].
 * - [EditTextSheet] / [ChoiceSheet] / [DatePickerSheet] : 단순 입력 시트.
 */

// region Base

/**
 * VelneRio 표준 모달 바텀시트.
 * - 폭 제한 [FlexSheetDefaults.maxWidth] / 배경 = [FlexColors.white] 고정
 * - 시트 드래그 제스처 비활성
 * - [title] 이 있으면 [SheetHeader] 를 렌더한다.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FlexBottomSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    subtitle: String? = null,
    skipPartiallyExpanded: Boolean = true,
    showDragHandle: Boolean = true,
    content: @Composable FlexBottomSheetScope.() -> Unit,
) {
    // With skipPartiallyExpanded true, the sheet opens straight to full height. The same flag
    // later picks the header's top padding.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = skipPartiallyExpanded)
    // Scope tied to this composable's lifetime; it goes into FlexBottomSheetScopeImpl together
    // with sheetState.
    val scope = rememberCoroutineScope()

    // Drag gestures are turned off, so the sheet closes only through onDismissRequest or through
    // code driving sheetState. The shown drag handle is decorative.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        sheetState = sheetState,
        sheetMaxWidth = FlexSheetDefaults.maxWidth,
        sheetGesturesEnabled = false,
        shape = FlexShapeTokens.bottomSheet,
        containerColor = FlexColors.white,
        contentColor = FlexColors.grey900,
        tonalElevation = 0.dp,
        scrimColor = FlexColors.scrim,
        dragHandle = if (showDragHandle) {
            { SheetDragHandle() }
        } else {
            // A null dragHandle tells ModalBottomSheet to draw no handle slot at all.
            null
        },
        // 콘텐츠 inset 은 safeContent 의 세로 방향만 반영.
        contentWindowInsets = {
            FlexWindowInsets.safeContent.only(
                WindowInsetsSides.Vertical
            )
        },
    ) {
        // Keyed on the content ColumnScope, sheetState and scope, so a new scope object is built
        // only when one of those three changes.
        val sheetScope = remember(this, sheetState, scope) {
            FlexBottomSheetScopeImpl(this, sheetState, scope)
        }

        // Top spacing differs by mode. Skipping partial expansion gives a 4dp header top.
        // Otherwise the header gets 28dp, or a bare 24dp spacer when there is no title.
        if (title != null) {
            SheetHeader(
                title = title,
                subtitle = subtitle,
                topPadding = if (skipPartiallyExpanded) 4.dp else 28.dp,
            )
        } else if (!skipPartiallyExpanded) {
            // No header and partial expansion allowed: this keeps a gap between the handle and the
            // content.
            Spacer(Modifier.height(24.dp))
        }

        // Content runs with the sheet scope as its receiver, which is how bodies in this file
        // reach hideThen.
        sheetScope.content()

        // 콘텐츠 아래 고정 여백.
        Spacer(Modifier.height(16.dp))
    }
}

/** 중앙 정렬 드래그 핸들 (40×4, grey-300). */
@Composable
private fun SheetDragHandle() {
    // Full-width box with 10dp top and 14dp bottom padding around the 4dp pill, so the handle area
    // is 28dp tall.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The pill is 40×4 dp; CircleShape rounds both ends fully.
        Box(
            modifier = Modifier
                .size(width = 40.dp, height = 4.dp)
                .background(FlexColors.grey300, CircleShape),
        )
    }
}

/** 시트 헤더 (타이틀 + 선택적 보조 설명). */
@Composable
fun SheetHeader(
    title: String,
    subtitle: String?,
    topPadding: Dp = 4.dp,
) {
    // Uses the same horizontal padding as the sheet bodies so the title lines up with the fields
    // below, with 20dp below the header.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = FlexSheetDefaults.horizontalPadding,
                top = topPadding,
                end = FlexSheetDefaults.horizontalPadding,
                bottom = 20.dp,
            ),
    ) {
        // Marked as a heading in semantics so accessibility services can jump to it.
        Text(
            text = title,
            style = MaterialTheme.typography.headlineMedium,
            color = FlexColors.grey900,
            modifier = Modifier.semantics { heading() },
        )
        // A null, empty or whitespace-only subtitle renders nothing, not even the 6dp gap.
        if (!subtitle.isNullOrBlank()) {
            // Gap shown only together with the subtitle text.
            Spacer(Modifier.height(6.dp))
            // Secondary text in grey600 under the title.
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = FlexColors.grey600,
            )
        }
    }
}

// endregion

// region Simple Sheets

/**
 * 단일 필드 입력 시트.
 * - 창이 포커스를 얻으면 입력 필드에 포커스 + 키보드 표시
 * - 완료/확정 시 시트를 내린 뒤 [onConfirm] 호출
 * - [validate] 가 null 을 반환하지 않으면 값에 error 상태를 표시하고 닫지 않음
 */
@Composable
fun EditTextSheet(
    title: String,
    initialValue: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    suffix: String? = null,
    label: String? = null,
    placeholder: String? = null,
    supportingText: String? = null,
    subtitle: String? = null,
    minLines: Int = if (singleLine) 1 else 4,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    confirmText: String = "확인",
    /**
     * 텍스트 변경 훅. 필터로 원문이 바뀌면 입력 필드가 여기서 돌려받은 값으로 리셋된다.
     */
    inputFilter: ((String) -> String)? = null,
    /** null 이 아닌 문자열을 반환하면 이 메시지를 필드 하단 에러로 표시하고 닫지 않는다. */
    validate: ((String) -> String?)? = null,
) {
    // The caller's onDismiss serves only for dismiss requests from the sheet. Confirmation goes
    // through onSubmit below.
    FlexBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        title = title,
        subtitle = subtitle,
    ) {
        // Everything except onSubmit passes straight through. The submit callback is adapted here,
        // inside the sheet scope.
        EditTextSheetBody(
            initialValue = initialValue,
            keyboardType = keyboardType,
            singleLine = singleLine,
            visualTransformation = visualTransformation,
            suffix = suffix,
            label = label,
            placeholder = placeholder,
            supportingText = supportingText,
            minLines = minLines,
            capitalization = capitalization,
            confirmText = confirmText,
            inputFilter = inputFilter,
            validate = validate,
            onSubmit = { value -> hideThen { onConfirm(value) } },
        )
    }
}

/**
 * Single text field plus a confirm button. The field's text and selection persist in saved state,
 * error text lives only in memory, and a valid submit hides the keyboard before onSubmit.
 */
@Composable
fun EditTextSheetBody(
    initialValue: String,
    keyboardType: KeyboardType,
    singleLine: Boolean,
    visualTransformation: VisualTransformation,
    suffix: String?,
    label: String?,
    placeholder: String?,
    supportingText: String?,
    minLines: Int,
    capitalization: KeyboardCapitalization,
    confirmText: String,
    inputFilter: ((String) -> String)?,
    validate: ((String) -> String?)?,
    onSubmit: (String) -> Unit,
) {
    // TextFieldValue.Saver keeps both text and selection across recreation. Initial caret is at
    // the end: "abc" starts with the cursor at 3.
    var value by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(initialValue, TextRange(initialValue.length)))
    }
    // Plain remember, so after recreation the error text starts empty even though the text is
    // restored.
    var errorText by remember { mutableStateOf<String?>(null) }
    // Attached to the field below through Modifier.focusRequester.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val windowInfo = LocalWindowInfo.current
    val hapticFeedback = LocalHapticFeedback.current

    // Preview(LocalInspectionMode) 에서는 포커스/키보드 호출을 생략한다.
    val isInPreview = LocalInspectionMode.current

    // 창이 처음 포커스를 얻는 시점에 한 번 포커스를 요청하고 키보드를 띄운다.
    if (!isInPreview) {
        // Unit key: runs once while this body stays in composition.
        LaunchedEffect(Unit) {
            // Suspends until the window reports focus. If the window is already focused, the first
            // value is true and this returns at once.
            snapshotFlow { windowInfo.isWindowFocused }.first { it } // 첫 focused = true 를 받으면 진행
            // requestFocus throws when the requester is not yet attached to a node. runCatching
            // swallows that, so the keyboard show below still runs.
            runCatching { focusRequester.requestFocus() }
            // A null controller, when no keyboard controller is available, simply skips showing
            // it.
            keyboardController?.show()
        }
    }

    // 확정 경로(IME 완료 버튼 + 확인 버튼): 텍스트 검증 → OK 면 키보드 내리고 onSubmit,
    // 실패면 에러 문구 + 에러 햅틱. 키보드는 유지해 사용자가 즉시 재시도할 수 있다.
    val submit: () -> Unit = submit@{
        // Reads the current text at call time, so both the IME action and the button see the
        // latest edit.
        val candidate = value.text
        // With no validate given, message is null and the text always submits.
        val message = validate?.invoke(candidate)
        // Any non-null message, even an empty one, blocks submission.
        if (message != null) {
            // Shown as the field's supporting text and flips isError on. The next edit clears it.
            errorText = message
            // Error haptic on the failing submit only; the keyboard stays up.
            hapticFeedback.performErrorHaptic()
        } else {
            // Keyboard is hidden first, before onSubmit runs.
            keyboardController?.hide()
            // The raw text is passed on, not the TextFieldValue, so selection is dropped.
            onSubmit(candidate)
        }
    }

    // The Column uses the sheet's horizontal padding, so field and button share the header's
    // edges.
    Column(modifier = Modifier.padding(horizontal = FlexSheetDefaults.horizontalPadding)) {
        // Focus target for the launch effect above; edits pass through inputFilter before being
        // stored.
        FlexTextField(
            value = value,
            onValueChange = {
                // 필터 결과가 원문과 다를 때만 새 값으로 바꾸고 캐럿을 끝으로 보낸다.
                val finalValue = inputFilter?.let { f ->
                    val filtered = f(it.text)
                    // Unchanged output keeps the IME's value, with its selection and composition
                    // intact. A changed output replaces it, caret at the end. A digits-only filter
                    // turns "12a" into "12" with the caret at 2.
                    if (filtered == it.text) it
                    else TextFieldValue(filtered, TextRange(filtered.length))
                } ?: it
                value = finalValue
                errorText = null
            },
            label = label,
            placeholder = placeholder,
            suffix = suffix,
            keyboardType = keyboardType,
            imeAction = if (singleLine) ImeAction.Done else ImeAction.Default,
            keyboardActions = KeyboardActions(onDone = { submit() }),
            singleLine = singleLine,
            minLines = minLines,
            maxLines = if (singleLine) 1 else 8,
            isError = errorText != null,
            supportingText = errorText ?: supportingText,
            visualTransformation = visualTransformation,
            capitalization = capitalization,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester),
        )

        // Fixed 16dp between the field and the confirm button.
        Spacer(Modifier.height(16.dp))
        // Same submit lambda as the IME Done action, so validation runs on either path.
        FlexPrimaryButton(
            text = confirmText,
            onClick = submit,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

// endregion

// region Choice Sheet (unified: single / multi / form select)

/**
 * 범용 선택 시트.
 *
 * 사용 패턴:
 * - 폼 선택(즉시 반영): `multiSelect = false, style = Checklist` — 탭 즉시 시트를 내리고 onConfirm
 * - 칩 선택(확정 필요): `style = Chips` — 선택 후 확인 버튼
 * - 필터/멀티(확정 필요): `multiSelect = true` — 체크박스 + 확인 버튼
 *
 * @param label 표시 문자열 변환
 * @param description 보조 설명(선택). non-blank 이면 제목 아래에 렌더.
 * @param style [ChoiceSheetStyle] 선택.
 */
@Composable
fun <T> ChoiceSheet(
    title: String,
    options: List<T>,
    selected: Set<T>,
    label: (T) -> String,
    onConfirm: (Set<T>) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    multiSelect: Boolean = false,
    description: ((T) -> String?)? = null,
    subtitle: String? = null,
    style: ChoiceSheetStyle = ChoiceSheetStyle.Checklist,
    confirmText: String = "확인",
) {
    // Same wiring as EditTextSheet. The picked set goes through hideThen before onConfirm sees it.
    FlexBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        title = title,
        subtitle = subtitle,
    ) {
        // selected is used only as the starting selection; later changes to the caller's set do
        // not reach the body after first composition.
        ChoiceSheetBody(
            options = options,
            initialSelection = selected,
            label = label,
            description = description,
            multiSelect = multiSelect,
            style = style,
            confirmText = confirmText,
            onSubmit = { picked ->
                hideThen { onConfirm(picked) }
            },
        )
    }
}

/**
 * Renders the options as rows or chips and holds the working selection. Single-select Checklist
 * submits on tap; every other mode submits through a confirm button.
 */
@Composable
fun <T> ChoiceSheetBody(
    options: List<T>,
    initialSelection: Set<T>,
    label: (T) -> String,
    description: ((T) -> String?)?,
    multiSelect: Boolean,
    style: ChoiceSheetStyle,
    confirmText: String,
    onSubmit: (Set<T>) -> Unit,
) {
    // Seeded once from initialSelection; later changes to that parameter are ignored because
    // remember has no key.
    var selection by remember { mutableStateOf(initialSelection) }
    // 중복 제출 방지 가드.
    var submitted by remember { mutableStateOf(false) }
    // 단일 선택 탭 시 제출용 코루틴 스코프
    val tapSubmitScope = rememberCoroutineScope()
    // Only single-select Checklist lacks a button: multiSelect with Checklist, or Chips in either
    // mode, needs an explicit confirm.
    val needsSubmitButton = multiSelect || style != ChoiceSheetStyle.Checklist

    // Outer column holds the scroll area and, below it, the fixed button.
    Column {
        // 스크롤 영역 — 남은 높이까지만 차지
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
        ) {
            // Each style builds its own option UI but writes to the same selection state.
            when (style) {
                // One ChoiceRow per option; description is looked up per option and may be null.
                ChoiceSheetStyle.Checklist -> {
                    // Rows appear in the order of options. Matching against selection uses the
                    // set's equality, so T needs stable equals/hashCode.
                    options.forEach { option ->
                        ChoiceRow(
                            title = label(option),
                            description = description?.invoke(option),
                            selected = selection.contains(option),
                            multiSelect = multiSelect,
                            onClick = {
                                if (multiSelect) {
                                    // Multi-select toggles membership. This branch does not check
                                    // submitted, so toggling still works after a submit.
                                    selection = if (selection.contains(option)) {
                                        // Removes a present option: {A, B} tapped on B becomes
                                        // {A}.
                                        selection - option
                                    } else {
                                        // Adds an absent option: {A} tapped on B becomes {A, B}.
                                        selection + option
                                    }
                                } else if (!submitted) {
                                    // Selection is set first so the row shows its check. submitted
                                    // then blocks any further taps.
                                    selection = setOf(option)
                                    // Set before the launch so a second tap in the same frame sees
                                    // it and does nothing.
                                    submitted = true
                                    // onSubmit runs in a coroutine on tapSubmitScope, not inside
                                    // the click callback, with a fresh single-element set.
                                    tapSubmitScope.launch { onSubmit(setOf(option)) }
                                }
                            },
                        )
                    }
                }

                // Chips share the selection state but never submit on tap; the confirm button
                // below always shows for this style.
                ChoiceSheetStyle.Chips -> {
                    SelectableChipGroup(
                        options = options,
                        selected = selection,
                        onToggle = { option ->
                            selection = if (multiSelect) {
                                // Multi-select chips toggle membership the same way as checklist
                                // rows.
                                if (selection.contains(option)) selection - option else selection + option
                            } else {
                                // Single-select chips replace the whole set, so tapping the
                                // selected chip keeps it selected.
                                setOf(option)
                            }
                        },
                        label = label,
                        multiSelect = multiSelect,
                        modifier = Modifier.padding(
                            horizontal = FlexSheetDefaults.horizontalPadding,
                        ),
                    )
                }

            }
        }

        // 제출 버튼 — 스크롤 영역 아래 고정. multi 선택이거나 Checklist 가 아닌 스타일에서 렌더.
        if (needsSubmitButton) {
            // 20dp between the scroll area and the fixed button.
            Spacer(Modifier.height(20.dp))
            // First press sets submitted and sends the current selection. Later presses do
            // nothing; the flag is never reset here.
            FlexPrimaryButton(
                text = confirmText,
                onClick = { if (!submitted) { submitted = true; onSubmit(selection) } },
                modifier = Modifier
                    .padding(horizontal = FlexSheetDefaults.horizontalPadding)
                    .fillMaxWidth(),
            )
        }
    }
}

/**
 * 선택 시트의 행.
 *
 * - 행 전체가 탭 영역이다.
 * - multi-select 행은 좌측 체크 원, single-select 행은 우측 체크 마크로 선택을 표시한다.
 * - 최소 높이 56dp.
 */
@Composable
private fun ChoiceRow(
    title: String,
    description: String?,
    selected: Boolean,
    multiSelect: Boolean,
    onClick: () -> Unit,
) {
    // Blue only for a selected single-select row. Multi-select rows keep the title grey900 and
    // show state through the check circle.
    val titleColor by animateColorAsState(
        targetValue = if (selected && !multiSelect) FlexColors.blue600 else FlexColors.grey900,
        animationSpec = tween(150),
        label = "choiceTitle",
    )

    // The whole row is one clickable. Role is Checkbox or RadioButton to match multiSelect,
    // semantics report selected, and the row is at least 56dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .flexClickable(
                onClick = onClick,
                enabled = true,
                pressedScale = FlexMotion.PressedScaleRow,
                role = if (multiSelect) Role.Checkbox else Role.RadioButton,
                shape = FlexShapeTokens.rowPress,
            )
            .semantics { this.selected = selected }
            .heightIn(min = 56.dp)
            .padding(horizontal = FlexSheetDefaults.horizontalPadding, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Multi-select puts the check circle before the text.
        if (multiSelect) {
            // Animated circle showing this row's selected state.
            CheckCircle(selected)
            // 14dp between the circle and the text.
            Spacer(Modifier.width(14.dp))
        }
        // Text takes the remaining width, so the trailing check stays at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            // Title is capped at two lines and ellipsized past that.
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = titleColor,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank descriptions render nothing, including the 2dp gap.
            if (!description.isNullOrBlank()) {
                // Gap shown only together with the description.
                Spacer(Modifier.height(2.dp))
                // Secondary line in grey600 under the title.
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodyMedium,
                    color = FlexColors.grey600,
                )
            }
        }
        // Single-select shows a trailing check instead of the leading circle.
        if (!multiSelect) {
            // Pops in from 40% scale with a spring and fades out to 60% scale over 100ms.
            AnimatedVisibility(
                visible = selected,
                enter = fadeIn(tween(150)) + scaleIn(FlexMotion.popSpring(), initialScale = 0.4f),
                exit = fadeOut(tween(100)) + scaleOut(tween(100), targetScale = 0.6f),
                label = "choiceCheck",
            ) {
                // contentDescription is null; the selected semantics on the row already carry the
                // state.
                Icon(Icons.Filled.Check, tint = FlexColors.blue500, contentDescription = null)
            }
        }
    }
}

/**
 * 24dp ring marking a multi-select row. When selected, fill and border both fade to blue500 over
 * 150ms and a white check pops in.
 */
@Composable
private fun CheckCircle(selected: Boolean) {
    // Unselected fill is transparent, so only the grey300 ring shows.
    val fillColor by animateColorAsState(
        targetValue = if (selected) FlexColors.blue500 else Color.Transparent,
        animationSpec = tween(150),
        label = "checkFill",
    )
    // Ring turns blue together with the fill, which makes the selected circle look solid.
    val borderColor by animateColorAsState(
        targetValue = if (selected) FlexColors.blue500 else FlexColors.grey300,
        animationSpec = tween(150),
        label = "checkRing",
    )
    // The 2dp border sits over the background fill inside the 24dp circle.
    Box(
        modifier = Modifier
            .size(24.dp)
            .background(fillColor, CircleShape)
            .border(2.dp, borderColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The check scales from 30% with a spring on enter and back to 30% on exit.
        AnimatedVisibility(
            visible = selected,
            enter = scaleIn(FlexMotion.popSpring(), initialScale = 0.3f) + fadeIn(tween(100)),
            exit = scaleOut(tween(100), targetScale = 0.3f) + fadeOut(tween(100)),
            label = "checkMark",
        ) {
            // 14dp check centered in the 24dp circle.
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                tint = FlexColors.white,
                modifier = Modifier.size(14.dp),
            )
        }
    }
}

// endregion

// region Date Picker Sheet

/**
 * 날짜 단일 선택 시트. Material3 `DatePicker` 를 시트로 감싸며
 * 선택된 날짜의 헤드라인 + 확인 / 지우기 액션을 제공한다.
 *
 * - [allowClear] — true 이고 [initialDate] 가 있으면 지우기 버튼 표시 (onConfirm(null))
 * - [yearRange] — 허용 연도 범위 (기본 2000–2100)
 */
@Composable
fun DatePickerSheet(
    initialDate: LocalDate?,
    onConfirm: (LocalDate?) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "날짜 선택",
    allowClear: Boolean = true,
    clearText: String = "날짜 지우기",
    confirmText: String = "확인",
    yearRange: IntRange = 2000..2100,
) {
    // No subtitle is passed, so only the title shows in the header.
    FlexBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        title = title,
    ) {
        // The chosen date, or null when cleared, goes through hideThen before onConfirm.
        DatePickerSheetBody(
            initialDate = initialDate,
            allowClear = allowClear,
            clearText = clearText,
            confirmText = confirmText,
            yearRange = yearRange,
            onSubmit = { date -> hideThen { onConfirm(date) } },
        )
    }
}

/**
 * ColumnScope receiver so the picker can take weight in the sheet's content column. The buttons
 * sit below the scroll area, not inside it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColumnScope.DatePickerSheetBody(
    initialDate: LocalDate?,
    allowClear: Boolean,
    clearText: String,
    confirmText: String,
    yearRange: IntRange,
    onSubmit: (LocalDate?) -> Unit,
) {
    // 초기 날짜가 yearRange 밖이면 범위를 넓혀 포함시킨다.
    val effectiveYearRange =
        if (initialDate == null) yearRange
        else if (yearRange.first <= initialDate.year && initialDate.year <= yearRange.last) yearRange
        else minOf(yearRange.first, initialDate.year)..maxOf(yearRange.last, initialDate.year)
    // The initial date becomes UTC-midnight millis, the form DatePicker state uses for selected
    // dates.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initialDate?.toUtcMillis(),
        yearRange = effectiveYearRange,
    )
    // Recomputed every recomposition from the picker state, so the headline and buttons follow
    // taps on the calendar.
    val selected = state.selectedDateMillis?.let { utcMillisToLocalDate(it) }
    // Shared by both buttons; after either one fires, neither acts again.
    var submitted by remember { mutableStateOf(false) }

    // weight(1f, fill = false) lets the picker shrink and scroll when the sheet is short, keeping
    // the button row on screen.
    Column(
        modifier = Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Mode toggle and title slot are off, so only the calendar and the custom headline show.
        DatePicker(
            state = state,
            colors = flexDatePickerColors(),
            showModeToggle = false,
            title = null,
            headline = {
                val headline = selected?.let { KoreanFormat.dateLong(it) }
                    ?: "날짜를 선택해 주세요"
                Text(
                    text = headline,
                    style = MaterialTheme.typography.titleLarge,
                    color = if (selected != null) FlexColors.grey900 else FlexColors.grey400,
                    modifier = Modifier.padding(start = 24.dp, end = 12.dp, bottom = 8.dp),
                )
            },
        )
    }

    // Fixed 8dp between the picker and the buttons.
    Spacer(Modifier.height(8.dp))
    // With two buttons, each gets weight 1f and they split the width. With one, it fills the row
    // alone.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = FlexSheetDefaults.horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Clearing shows only when there was a date to clear. It submits null whatever the picker
        // currently shows.
        if (allowClear && initialDate != null) {
            // Secondary styling sets clearing apart from confirming.
            FlexSecondaryButton(
                text = clearText,
                onClick = { if (!submitted) { submitted = true; onSubmit(null) } },
                modifier = Modifier.weight(1f),
            )
        }
        // Disabled until a date is picked. The click also rechecks selected before submitting.
        FlexPrimaryButton(
            text = confirmText,
            onClick = { if (!submitted && selected != null) { submitted = true; onSubmit(selected) } },
            enabled = selected != null,
            modifier = Modifier.weight(1f),
        )
    }
}

/** M3 DatePicker 의 기본 색을 flex 팔레트로 덮어쓴다. */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun flexDatePickerColors(): DatePickerColors = DatePickerDefaults.colors(
    containerColor = FlexColors.white,
    titleContentColor = FlexColors.grey600,
    headlineContentColor = FlexColors.grey900,
    weekdayContentColor = FlexColors.grey500,
    subheadContentColor = FlexColors.grey600,
    navigationContentColor = FlexColors.grey700,
    yearContentColor = FlexColors.grey800,
    currentYearContentColor = FlexColors.blue500,
    selectedYearContentColor = FlexColors.white,
    selectedYearContainerColor = FlexColors.blue500,
    dayContentColor = FlexColors.grey900,
    disabledDayContentColor = FlexColors.grey300,
    // 선택된 날짜: blue-500 배경 + 흰색 글자
    selectedDayContentColor = FlexColors.white,
    selectedDayContainerColor = FlexColors.blue500,
    // 오늘 날짜 글자 + 테두리 (파란색)
    todayContentColor = FlexColors.blue500,
    todayDateBorderColor = FlexColors.blue500,
    dividerColor = FlexColors.grey200,
)

/**
 * Midnight of this date in UTC as epoch millis. The epoch day gives 0, and each later day adds
 * 86,400,000.
 */
fun LocalDate.toUtcMillis(): Long =
    atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * Inverse of toUtcMillis, read in UTC so the device time zone cannot shift the day. 86,400,000
 * plus five hours still maps to the day after the epoch day.
 */
fun utcMillisToLocalDate(millis: Long): LocalDate =
    Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()

// endregion
