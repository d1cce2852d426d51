package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentMethod

/**
 * 계약 보완(리뷰)의 순수 규칙. 보완 초안을 어떻게 바꾸고 어떤 검토 표시를 지울지 정한다.
 */

/** [edit] 반영 뒤의 보완 초안. 이름은 앞뒤 공백을 보존한 채 그대로 둔다. */
fun ContractDraft.applyEdit(edit: DraftEdit): ContractDraft = when (edit) {
    // 이름은 앞뒤 공백을 살린 채 그대로.
    is DraftEdit.Name -> copy(name = edit.value)
    is DraftEdit.Phone -> copy(phone = PhoneInput.sanitize(edit.value))
    is DraftEdit.JoinRoutes -> {
        // 기타 입력이 있으면 기타 경로를 보장하고, 기타 경로가 없으면 기타 입력을 비운다.
        val other = edit.other.trim()
        // Non-blank other text forces OTHER into the routes even if it was unselected. The other
        // text is kept only while OTHER is selected, so OTHER with blank text stores "".
        val routes = if (other.isNotEmpty()) edit.routes + JoinRoute.OTHER else edit.routes
        copy(
            joinRoutes = routes.sortedEnums(),
            joinOther = if (JoinRoute.OTHER in routes) other else "",
        )
    }
    is DraftEdit.Payments -> {
        // Amounts are kept only for selected methods and only when above 0, so a selected method
        // can have no amount entry.
        val methods = edit.methods.sortedEnums()
        // 안 쓰이는 수단의 금액과 0 이하 금액은 빼고, 수단 선언 순으로 정렬한다.
        copy(
            paymentMethods = methods,
            paymentAmounts = edit.amounts
                .filterKeys { it in edit.methods && edit.amounts.getValue(it) > 0L }
                .entries
                .sortedBy { it.key.ordinal }
                .associate { it.key to it.value },
        )
    }
    is DraftEdit.Amount -> copy(amount = AmountInput.sanitize(edit.value))
    is DraftEdit.ContractDate -> copy(contractDate = edit.date?.toString().orEmpty())
    is DraftEdit.Notes -> copy(notes = edit.value)
}

/** [edit]으로 확정된 항목의 ‘확인 필요’ 표시를 지운다(채운 항목에 경고를 남기지 않게). */
fun Set<ContractField>.afterEdit(edit: DraftEdit): Set<ContractField> =
    if (edit.field in this) (this - edit.field).sortedEnums() else this

/**
 * [edit]을 받아 [next]로 바뀐 보완 초안에 맞게 검토 표시를 함께 바꾼다. 총 수입을
 * 고쳐 분할 합계가 총 수입과 어긋나면 결제 수단을 다시 검토 대상으로 돌리고 합계
 * 안내를 단다(다른 안내가 이미 붙어 검토 중이면 보존). 합이 맞아지면 합계 안내와
 * 그 검토 표시를 치운다. [applyEdit] 직후에 돌린다.
 *
 * @return 갱신된 (needsCheck, hints) 쌍.
 */
fun reviewChecksAfterEdit(
    needsCheck: Set<ContractField>,
    hints: Map<ContractField, String>,
    next: ContractDraft,
    edit: DraftEdit,
): Pair<Set<ContractField>, Map<ContractField, String>> {
    var check = needsCheck.afterEdit(edit)
    // The edited field's hint is always dropped, whatever the new value is.
    var hint = hints - edit.field
    if (edit is DraftEdit.Amount) {
        val field = ContractField.PAYMENT_METHODS
        // Only a hint starting with this prefix counts as ours. Any other hint on PAYMENT_METHODS
        // is never overwritten or cleared here.
        val weOwnHint = hint[field]?.startsWith("결제 금액 합계") == true
        val amounts = next.selectedPaymentAmounts
        val amount = next.amount
        // A null total counts as no mismatch, so our sum hint and its flag are cleared.
        if (amount != null && PaymentSplit.mismatches(amounts, amount)) {
            // If PAYMENT_METHODS is already flagged under another hint, nothing changes. Otherwise
            // it is flagged and the sum hint is set or refreshed.
            if (field !in check || weOwnHint) {
                check = (check + field).sortedEnums()
                hint = hint + (field to PaymentSplit.mismatchHint(amounts.values.sum()))
            }
        } else if (weOwnHint) {
            check = (check - field).sortedEnums()
            hint = hint - field
        }
    }
    return check to hint
}

/** [field] 값을 확인했음을 표시한다 — 값을 고치지 않고 확인만 하는 항목용. */
fun Set<ContractField>.confirmed(field: ContractField): Set<ContractField> =
    if (field in this) (this - field).sortedEnums() else this

/**
 * 화면에 보여줄 ‘확인 필요’. 저장된 뒤엔 비운다.
 */
fun shownChecks(needsCheck: Set<ContractField>, saved: Boolean): Set<ContractField> =
    if (saved) emptySet() else needsCheck

/** 값 집합을 결정적 순서(선언 순)로 정렬한다. 상태 비교·저장이 입력 순서에
 *  흔들리지 않게. */
fun <T : Enum<T>> Set<T>.sortedEnums(): Set<T> = sortedBy { it.ordinal }.toCollection(LinkedHashSet())
