/*
 * Shows a contract draft as a tappable key-value table and supplies the bottom-sheet editors for
 * its fields. ContractValueTable draws one row per ContractField and reports taps through
 * onEditField. ContractFieldEditor picks the editor sheet for a given field and wraps each result
 * in a DraftEdit passed to onEdit. JoinRouteSheet and PaymentSheet keep their in-progress choices
 * in rememberSaveable state as enum names and strings. They call onConfirm only from the confirm
 * button, via hideThen, while dismissing the sheet calls onDismiss with no edit.
 */
package com.velnerio.feature.contract.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.components.DatePickerSheet
import com.velnerio.core.ui.components.EditTextSheet
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.components.FlexTextField
import com.velnerio.core.ui.components.KeyValueRow
import com.velnerio.core.ui.components.KeyValueTable
import com.velnerio.core.ui.components.SelectableChipGroup
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentMethod
import com.velnerio.feature.contract.domain.AmountInput
import com.velnerio.feature.contract.domain.ContractDraft
import com.velnerio.feature.contract.domain.DraftEdit
import com.velnerio.feature.contract.domain.PaymentSheetLogic
import com.velnerio.feature.contract.domain.PaymentSplit
import com.velnerio.feature.contract.domain.PhoneInput

/**
 * Upper bound for the free-text "기타" route. Each change is cut with take, so pasted text longer
 * than this is truncated rather than rejected.
 */
private const val MAX_OTHER_LENGTH = 40

/**
 * Shared contract-value table: one row per contract field, in field order.
 */
@Composable
fun ContractValueTable(
    draft: ContractDraft,
    onEditField: (ContractField) -> Unit,
    modifier: Modifier = Modifier,
    needsCheck: Set<ContractField> = emptySet(),
    hints: Map<ContractField, String> = emptyMap(),
    enabled: Boolean = true,
    onConfirmField: ((ContractField) -> Unit)? = null,
) {
    // Both row branches share this padding, so the custom payment row lines up with the plain
    // rows. The divider inset uses the same horizontal value.
    val contentPadding = PaddingValues(horizontal = FlexV3.cardPadding, vertical = 16.dp)
    KeyValueTable(modifier = modifier.fillMaxWidth(), dividerInset = FlexV3.cardPadding) {
        // Rows follow ContractField declaration order, and each entry produces exactly one row.
        ContractField.entries.forEach { field ->
            if (field == ContractField.PAYMENT_METHODS && draft.displayPaymentAmounts.isNotEmpty()) {
                // The custom multi-line payment row is used only when there are per-method amounts
                // to show. With an empty map, PAYMENT_METHODS falls through to the plain text
                // branch. changeKey pairs methods and amounts, so the key differs whenever either
                // one changes.
                KeyValueRow(
                    label = field.label,
                    status = ContractFieldStatus.of(field, needsCheck, hints),
                    onClick = if (enabled) ({ onEditField(field) }) else null,
                    contentPadding = contentPadding,
                    changeKey = draft.paymentMethods to draft.displayPaymentAmounts,
                    onStatusClick = if (enabled && onConfirmField != null && field in needsCheck) ({ onConfirmField(field) }) else null,
                ) {
                    // Weighted content takes the width left over after the label.
                    PaymentLines(draft, Modifier.weight(1f))
                }
            } else {
                // onStatusClick is set only when the table is enabled, a confirm callback exists
                // and the field is in needsCheck. Otherwise the status is not clickable. Empty
                // notes read as "없음" (none), while any other empty field prompts for input.
                KeyValueRow(
                    label = field.label,
                    value = ContractFieldText.value(draft, field),
                    multiline = ContractFieldText.multiline(field),
                    valueStyle = ContractFieldText.style(field),
                    status = ContractFieldStatus.of(field, needsCheck, hints),
                    placeholder = if (field == ContractField.NOTES) "없음" else "입력해 주세요",
                    onClick = if (enabled) ({ onEditField(field) }) else null,
                    contentPadding = contentPadding,
                    onStatusClick = if (enabled && onConfirmField != null && field in needsCheck) ({ onConfirmField(field) }) else null,
                )
            }
        }
    }
}

/**
 * Lists every selected payment method with its won amount when one is present. It can add a
 * mismatch line and a caption saying the amounts were taken from the notes.
 */
@Composable
fun PaymentLines(
    draft: ContractDraft,
    modifier: Modifier = Modifier,
) {
    val amounts = draft.displayPaymentAmounts
    // Renders only when PaymentSplit returns a non-null line for these amounts against the draft
    // total.
    val mismatch = PaymentSplit.mismatchLine(amounts, draft.amount)
    val value = MaterialTheme.typography.titleMedium.withTabularNumbers()
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // Sorting by ordinal makes the display order follow the enum rather than the set's
        // iteration order.
        draft.paymentMethods.sortedBy(PaymentMethod::ordinal).forEach { method ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text(method.label, color = FlexColors.grey900, style = value, modifier = Modifier.weight(1f))
                // A method with no entry in the map shows its label alone, with no amount.
                amounts[method]?.let { amount ->
                    Text(KoreanFormat.won(amount), color = FlexColors.grey900, style = value)
                }
            }
        }
        if (mismatch != null) Text(mismatch, color = FlexColors.grey500, style = MaterialTheme.typography.bodyMedium.withTabularNumbers())
        if (draft.paymentAmountsFromNotes) Text("특이사항에 적힌 금액이에요", color = FlexColors.grey500, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun ContractFieldEditor(
    field: ContractField,
    draft: ContractDraft,
    onEdit: (DraftEdit) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each branch opens the editor for one field. Every edit reaches the caller only as a
    // DraftEdit through onEdit.
    when (field) {
        ContractField.NAME -> EditTextSheet("이름 수정", draft.name, { onEdit(DraftEdit.Name(it)) }, onDismiss, placeholder = "홍길동")
        ContractField.PHONE -> {
            // The sheet edits draft.phoneDigits and receives PhoneInput::sanitize as its input
            // filter. PhoneVisualTransformation affects only how the text is shown.
            EditTextSheet(
                "연락처 수정",
                draft.phoneDigits,
                { onEdit(DraftEdit.Phone(it)) },
                onDismiss,
                keyboardType = KeyboardType.Phone,
                visualTransformation = PhoneVisualTransformation,
                inputFilter = PhoneInput::sanitize,
                placeholder = "010-1234-5678",
            )
        }
        // Routes and the "기타" text come back together in a single JoinRoutes edit.
        ContractField.JOIN_ROUTES -> JoinRouteSheet(draft.joinRoutes, draft.joinRouteOther, { routes, other -> onEdit(DraftEdit.JoinRoutes(routes, other)) }, onDismiss)
        // The sheet is seeded with the same displayPaymentAmounts the table shows, plus the draft
        // total, which PaymentSheet needs for its summary and remainder.
        ContractField.PAYMENT_METHODS -> PaymentSheet(draft.paymentMethods, draft.displayPaymentAmounts, draft.amount, { methods, amounts -> onEdit(DraftEdit.Payments(methods, amounts)) }, onDismiss)
        ContractField.AMOUNT -> {
            // Edits the digits form of the amount, with a 원 suffix and AmountInput::sanitize as
            // the filter.
            EditTextSheet(
                "금액 수정",
                draft.amountDigits,
                { onEdit(DraftEdit.Amount(it)) },
                onDismiss,
                keyboardType = KeyboardType.Number,
                visualTransformation = AmountVisualTransformation,
                suffix = "원",
                inputFilter = AmountInput::sanitize,
                placeholder = "0",
                supportingText = "합계 금액을 숫자로 입력해 주세요",
            )
        }
        ContractField.CONTRACT_DATE -> {
            // The picker starts from parsedContractDate(), and the chosen value returns as
            // DraftEdit.ContractDate.
            val date = draft.parsedContractDate()
            DatePickerSheet(date, { onEdit(DraftEdit.ContractDate(it)) }, onDismiss, title = "계약일")
        }
        // The only free-form multi-line editor here. Its supporting text asks the user not to
        // enter health details.
        ContractField.NOTES ->
            EditTextSheet(
                "특이사항",
                draft.notes,
                { onEdit(DraftEdit.Notes(it)) },
                onDismiss,
                singleLine = false,
                placeholder = "예: 주말 오전 레슨 희망",
                supportingText = "건강 정보(부상·질병 등)는 적지 마세요",
            )
    }
}

@Composable
fun JoinRouteSheet(
    initialRoutes: Set<JoinRoute>,
    initialOther: String,
    onConfirm: (Set<JoinRoute>, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // rememberSaveable has no keys, so initialRoutes is read only once. Later changes to it are
    // ignored while the sheet stays composed.
    var selected by rememberSaveable { mutableStateOf(initialRoutes.map { it.name }) }
    var other by rememberSaveable { mutableStateOf(initialOther) }
    val reducedMotion = rememberReducedMotion()
    // With reduced motion on, the "기타" field appears and disappears with no animation. Otherwise
    // it fades and expands in over 220 ms, fades out over 150 ms and shrinks over 220 ms.
    val enter = if (reducedMotion) EnterTransition.None else fadeIn(tween(220)) + expandVertically(tween(220))
    val exit = if (reducedMotion) ExitTransition.None else fadeOut(tween(150)) + shrinkVertically(tween(220))
    // Recomputed on every recomposition. Names that match no JoinRoute entry are dropped, and
    // toSet removes duplicates.
    val routes = selected.mapNotNull { name -> JoinRoute.entries.firstOrNull { it.name == name } }.toSet()

    FlexBottomSheet(
        onDismissRequest = onDismiss,
        title = "가입경로",
        subtitle = "표시된 칸을 모두 골라 주세요",
    ) {
        // weight(1f, false) lets the scrolling area shrink to fit inside the sheet without forcing
        // it to fill the space. This keeps the confirm button below it in view.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f, false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = FlexSheetDefaults.horizontalPadding),
        ) {
            // The new-client sub-options sit under one "신규 가입 경로" header.
            // Main (non-new-client) routes in the standard order.
            SelectableChipGroup(
                options = JoinRoute.entries.filter { !it.isNewSubOption },
                selected = routes,
                label = { it.label },
                onToggle = { route ->
                    selected = if (route.name in selected) selected - route.name else selected + route.name
                },
                multiSelect = true,
            )
            Spacer(Modifier.height(20.dp))
            Text(
                text = "신규 가입 경로",
                style = MaterialTheme.typography.labelLarge,
                color = FlexColors.grey600,
            )
            Spacer(Modifier.height(10.dp))
            // The second chip group toggles the same selected list as the first. Main routes and
            // new-client sub-options therefore form one shared selection.
            SelectableChipGroup(
                options = JoinRoute.entries.filter { it.isNewSubOption },
                selected = routes,
                label = { it.label },
                onToggle = { route ->
                    selected = if (route.name in selected) selected - route.name else selected + route.name
                },
                multiSelect = true,
            )
            // Hiding the field keeps its text in state. The confirm handler still sends an empty
            // string unless OTHER is selected.
            AnimatedVisibility(visible = JoinRoute.OTHER in routes, enter = enter, exit = exit, label = "joinOther") {
                FlexTextField(
                    value = other,
                    onValueChange = { other = it.take(MAX_OTHER_LENGTH) },
                    label = "기타 내용",
                    placeholder = "예: 블로그 후기",
                    imeAction = ImeAction.Done,
                    modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                )
            }
        }
        Spacer(Modifier.height(24.dp))
        // Example: with OTHER selected and "  블로그 " typed, onConfirm receives "블로그". With OTHER
        // unselected it receives "" whatever was typed.
        FlexPrimaryButton(
            text = "확인",
            onClick = {
                val otherText = if (JoinRoute.OTHER in routes) other.trim() else ""
                hideThen { onConfirm(routes, otherText) }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = FlexSheetDefaults.horizontalPadding),
        )
    }
}

/**
 * Multi-select sheet for payment methods with an optional amount field per selected method. A
 * summary line and a "남은 금액 넣기" action are computed from the total.
 */
@Composable
fun PaymentSheet(
    initialMethods: Set<PaymentMethod>,
    initialAmounts: Map<PaymentMethod, Long>,
    total: Long?,
    onConfirm: (Set<PaymentMethod>, Map<PaymentMethod, Long>) -> Unit,
    onDismiss: () -> Unit,
) {
    var selected by rememberSaveable { mutableStateOf(initialMethods.map { it.name }) }
    // Amounts are keyed by enum name and kept as strings, so partly typed text survives. Initial
    // Long values are converted with toString, for example 50000L becomes "50000".
    var amounts by rememberSaveable { mutableStateOf(initialAmounts.mapKeys { it.key.name }.mapValues { it.value.toString() }) }
    val reducedMotion = rememberReducedMotion()
    val enter = if (reducedMotion) EnterTransition.None else fadeIn(tween(220)) + expandVertically(tween(220))
    val exit = if (reducedMotion) ExitTransition.None else fadeOut(tween(150)) + shrinkVertically(tween(220))
    val methods = selected.mapNotNull { name -> PaymentMethod.entries.firstOrNull { it.name == name } }.toSet()
    // Entries for methods that are now deselected are kept here. PaymentSheetLogic always receives
    // methods alongside this map.
    val methodAmounts = amounts.mapNotNull { (key, value) -> PaymentMethod.entries.firstOrNull { it.name == key }?.let { it to value } }.toMap()

    FlexBottomSheet(
        onDismissRequest = onDismiss,
        title = "결제방식",
        subtitle = "함께 쓴 결제방식을 모두 고르고, 나눠 냈다면 금액도 적어 주세요",
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f, false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = FlexSheetDefaults.horizontalPadding),
        ) {
            SelectableChipGroup(
                options = PaymentMethod.entries,
                selected = methods,
                label = { it.label },
                onToggle = { method -> selected = if (method.name in selected) selected - method.name else selected + method.name },
                multiSelect = true,
            )
            // A field exists for every method but is visible only while that method is selected.
            // Deselecting and reselecting a method brings back its earlier text.
            PaymentMethod.entries.forEach { method ->
                AnimatedVisibility(visible = method in methods, enter = enter, exit = exit, label = "paymentAmount-${method.name}") {
                    FlexTextField(
                        value = amounts[method.name].orEmpty(),
                        onValueChange = { amounts = amounts + (method.name to AmountInput.sanitize(it)) },
                        label = "${method.label} 금액",
                        keyboardType = KeyboardType.Number,
                        visualTransformation = AmountVisualTransformation,
                        suffix = "원",
                        placeholder = "0",
                        imeAction = ImeAction.Next,
                        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                    )
                }
            }
            val summary = PaymentSheetLogic.summary(methods, methodAmounts, total)
            val remainder = PaymentSheetLogic.remainder(methods, methodAmounts, total)
            // The row appears if either value is present. A missing summary shows as empty text
            // beside the remainder button.
            if (summary != null || remainder != null) {
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        summary.orEmpty(),
                        color = FlexColors.grey600,
                        style = MaterialTheme.typography.bodyMedium.withTabularNumbers(),
                        modifier = Modifier.weight(1f),
                    )
                    if (remainder != null) {
                        // remainder pairs a method with an amount. The button writes that amount
                        // into the method's field, overwriting any text already there.
                        FlexPillButton("남은 금액 넣기", style = FlexPillStyle.Blue, onClick = { amounts = amounts + (remainder.first.name to remainder.second.toString()) })
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
        // PaymentSheetLogic.amounts builds the Long map from the selected methods and the typed
        // strings. The result goes through hideThen to onConfirm.
        FlexPrimaryButton(
            text = "확인",
            onClick = {
                val confirmedAmounts = PaymentSheetLogic.amounts(methods, methodAmounts)
                hideThen { onConfirm(methods, confirmedAmounts) }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = FlexSheetDefaults.horizontalPadding),
        )
    }
}
