/*
 * Models an edit to one field of a contract draft as a sealed set of variants. Each variant
 * carries the new value and fixes the ContractField it targets, so a when expression over
 * DraftEdit must cover every variant.
 */
package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentMethod
import java.time.LocalDate

/** 한 필드에 대한 수정 요청. */
sealed interface DraftEdit {
    /**
     * Each variant returns a different field, so field maps one-to-one to the variant type.
     */
    val field: ContractField

    data class Name(val value: String) : DraftEdit { override val field = ContractField.NAME }
    data class Phone(val value: String) : DraftEdit { override val field = ContractField.PHONE }
    /**
     * The date is nullable, so this edit can carry no date.
     */
    data class ContractDate(val date: LocalDate?) : DraftEdit { override val field = ContractField.CONTRACT_DATE }
    data class JoinRoutes(val routes: Set<JoinRoute>, val other: String) : DraftEdit {
        override val field = ContractField.JOIN_ROUTES
    }

    /**
     * amounts defaults to empty, so an edit can change the selected methods without giving any
     * per-method amounts.
     */
    data class Payments(
        val methods: Set<PaymentMethod>,
        /** 선택한 결제수단의 금액(항목별). */
        val amounts: Map<PaymentMethod, Long> = emptyMap(),
    ) : DraftEdit {
        override val field = ContractField.PAYMENT_METHODS
    }
    /**
     * The amount stays a raw String here, unlike the Long amounts in Payments.
     */
    data class Amount(val value: String) : DraftEdit { override val field = ContractField.AMOUNT }
    data class Notes(val value: String) : DraftEdit { override val field = ContractField.NOTES }
}
