package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentMethod
import java.time.LocalDate
import kotlinx.serialization.Serializable

/**
 * 계약 정보 **입력 초안**. 폼이 다루는 입력값 묶음.
 *
 * 편집은 [from]으로 폼을 채운 뒤 [applyTo]로 기존 레코드 위에 입력값만 적용해
 * 초안이 다루지 않는 나머지 필드를 보존한다.
 *
 * 타입은 초안답게 **문자열**: 금액은 숫자 묶음([amountDigits]), 계약일은 문자열([contractDate]).
 */
@Serializable
data class ContractDraft(
    val name: String = "",
    val phoneDigits: String = "",
    val joinRoutes: Set<JoinRoute> = emptySet(),
    val joinRouteOther: String = "",
    val paymentMethods: Set<PaymentMethod> = emptySet(),
    val paymentAmounts: Map<PaymentMethod, Long> = emptyMap(),
    val amountDigits: String = "",
    val contractDate: String = "",
    val notes: String = "",
) {
    /** [amountDigits]를 정수로. 비었거나 어긋나면 null. */
    val amount: Long? get() = amountDigits.toLongOrNull()

    /**
     * [paymentMethods]에 든 수단 중 금액이 0보다 큰 것만, 수단 순서대로 모은 금액.
     */
    val selectedPaymentAmounts: Map<PaymentMethod, Long>
        get() = paymentAmounts
            .filterKeys { it in paymentMethods }
            .filterValues { it > 0 }
            .entries
            .sortedBy { it.key.ordinal }
            .associate { it.key to it.value }

    /**
     * 폼이 보여줄 수단별 금액. 고른 금액이 있으면 그대로([selectedPaymentAmounts]),
     * 없으면 메모에서 파싱한 값을 보여주기만 한다.
     */
    val displayPaymentAmounts: Map<PaymentMethod, Long>
        get() = selectedPaymentAmounts
            .ifEmpty { PaymentSplit.derive(notes, paymentMethods, amount) }
            ?: emptyMap()

    /**
     * [displayPaymentAmounts]가 고른 금액이 아니라 메모에서 나온 값인지.
     */
    val paymentAmountsFromNotes: Boolean
        get() = selectedPaymentAmounts.isEmpty() && displayPaymentAmounts.isNotEmpty()

    /** [contractDate]를 날짜로. 비었거나 어긋나면 null. */
    fun parsedContractDate(today: LocalDate = LocalDate.now()): LocalDate? = ContractDates.parse(contractDate, today)

    /**
     * [field]가 비어 있는지.
     */
    fun isEmpty(field: ContractField): Boolean = when (field) {
        // The when covers every ContractField, so a new entry needs a branch here, and isBlank
        // picks it up through entries. JOIN_ROUTES ignores joinRouteOther, which is why isBlank
        // checks that separately.
        ContractField.NAME -> name.isBlank()
        ContractField.PHONE -> phoneDigits.isBlank()
        ContractField.JOIN_ROUTES -> joinRoutes.isEmpty()
        ContractField.PAYMENT_METHODS -> paymentMethods.isEmpty()
        // This tests the raw text, so non-numeric input counts as filled even though amount is
        // then null.
        ContractField.AMOUNT -> amountDigits.isBlank()
        ContractField.CONTRACT_DATE -> contractDate.isBlank()
        ContractField.NOTES -> notes.isBlank()
    }

    /**
     * 모든 필드와 [joinRouteOther]가 비었는지.
     */
    fun isBlank(): Boolean = ContractField.entries.all { isEmpty(it) } && joinRouteOther.isBlank()

    /**
     * 저장 거부 사유 한 줄. 이름·연락처는 **둘 중 하나**, 계약일은 적었다면 날짜로 풀려야 한다.
     * 문제가 없으면 null.
     */
    fun validationError(today: LocalDate = LocalDate.now()): String? = when {
        // This check comes first, so when both rules fail only this message is returned. Either
        // name or phone alone is enough.
        name.isBlank() && phoneDigits.isBlank() -> "이름이나 연락처 중 하나는 입력해 주세요."
        // A blank date passes and is stored as null by applyTo. Because parsing takes today, give
        // applyTo the same today so the stored date matches the one validated here.
        contractDate.isNotBlank() && parsedContractDate(today) == null -> "계약일을 다시 골라 주세요."
        else -> null
    }

    /**
     * 앞뒤 공백과 고르지 않은 수단의 금액 등을 무시하고 **유효 값이 같은가**.
     */
    fun sameValuesAs(other: ContractDraft): Boolean =
        name.trim() == other.name.trim() &&
            phoneDigits == other.phoneDigits &&
            joinRoutes == other.joinRoutes &&
            effectiveOther() == other.effectiveOther() &&
            paymentMethods == other.paymentMethods &&
            selectedPaymentAmounts == other.selectedPaymentAmounts &&
            notes.trim() == other.notes.trim() &&
            amountDigits == other.amountDigits &&
            contractDate.trim() == other.contractDate.trim()

    /** [JoinRoute.OTHER]를 골랐을 때만 [joinRouteOther]의 앞뒤 공백을 뺀 값, 아니면 빈 문자열. */
    private fun effectiveOther(): String =
        if (JoinRoute.OTHER in joinRoutes) joinRouteOther.trim() else ""

    /**
     * [base]에 이 초안의 값을 적용한다. [ContractRecord.copy]라 초안이 다루지 않는 필드는
     * [base]의 값이 보존된다. 전화번호는 [PhoneInput]으로 정제, 날짜 문자열은 파싱해
     * 날짜로, 이름·메모는 앞뒤 공백 제거, join 경로는 OTHER일 때만 자유 텍스트를 남긴다.
     */
    fun applyTo(base: ContractRecord, today: LocalDate = LocalDate.now()): ContractRecord = base.copy(
        name = name.trim(),
        phone = PhoneInput.sanitize(phoneDigits),
        joinRoutes = joinRoutes,
        joinRouteOther = effectiveOther().takeIf { it.isNotBlank() },
        paymentMethods = paymentMethods,
        notes = notes.trim(),
        amount = amount,
        paymentAmounts = selectedPaymentAmounts,
        contractDate = parsedContractDate(today),
    )

    /**
     * from keeps only the amounts of methods in record.paymentMethods, so amounts left on
     * unselected methods are not carried back into the form. A null amount or date becomes an
     * empty string. Round-tripping the date through applyTo relies on ContractDates.parse
     * accepting LocalDate's toString form.
     */
    companion object {
        /**
         * [record]의 값으로 초안을 채운다. 금액은 숫자 문자열로, 계약일은 문자열로 푼다.
         */
        fun from(record: ContractRecord): ContractDraft = ContractDraft(
            name = record.name,
            phoneDigits = record.phone,
            joinRoutes = record.joinRoutes,
            joinRouteOther = record.joinRouteOther.orEmpty(),
            paymentMethods = record.paymentMethods,
            paymentAmounts = record.paymentAmounts.filterKeys { it in record.paymentMethods },
            amountDigits = record.amount?.toString() ?: "",
            contractDate = record.contractDate?.toString() ?: "",
            notes = record.notes,
        )
    }
}

/**
 * 계약 보완(리뷰)의 순수 규칙. 보완 초안을 어떻게 바꾸고 어떤 검토 표시를 지울지 정한다.
 */

/** [edit] 반영 뒤의 보완 초안. 이름은 앞뒤 공백을 보존한 채 그대로 둔다. */
fun ContractDraft.applyEdit(edit: DraftEdit): ContractDraft = when (edit) {
    // 이름은 앞뒤 공백을 살린 채 그대로.
    is DraftEdit.Name -> copy(name = edit.value)
    is DraftEdit.Phone -> copy(phoneDigits = PhoneInput.sanitize(edit.value))
    is DraftEdit.JoinRoutes -> {
        // 기타 입력이 있으면 기타 경로를 보장하고, 기타 경로가 없으면 기타 입력을 비운다.
        val other = edit.other.trim()
        // Non-blank other text forces OTHER into the routes even if it was unselected. The other
        // text is kept only while OTHER is selected, so OTHER with blank text stores "".
        val routes = if (other.isNotEmpty()) edit.routes + JoinRoute.OTHER else edit.routes
        copy(
            joinRoutes = routes.sortedEnums(),
            joinRouteOther = if (JoinRoute.OTHER in routes) other else "",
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
    is DraftEdit.Amount -> copy(amountDigits = AmountInput.sanitize(edit.value))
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
