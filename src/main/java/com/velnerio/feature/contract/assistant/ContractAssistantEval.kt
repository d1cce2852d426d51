package com.velnerio.feature.contract.assistant

import com.velnerio.core.ui.assistant.FeatureAssistant
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentMethod
import java.time.LocalDate
import java.time.ZoneId

/**
 * Eval harness: builds a [ContractAssistant] over a small fixed set of contract rows with a fixed
 * "today", so the assistant can be exercised deterministically.
 */
object ContractAssistantEval {
    /** A fixed "today" so the eval dates are deterministic. */
    val TODAY: LocalDate = LocalDate.of(2026, 11, 12)

    /** Build the contract assistant over the eval fixture. */
    fun assistant(): FeatureAssistant = ContractAssistant(contracts = { contracts() }, today = { TODAY })

    /** The fixed eval fixture: six contracts, the last one split over card and transfer payments. */
    internal fun contracts(): List<ContractRecord> = listOf(
        contract(8001, "홍길동", "01000005678", setOf(JoinRoute.NEW, JoinRoute.INTERNET), PaymentMethod.CARD, 550_000, LocalDate.of(2026, 10, 20), "PT 10회, 화·목 저녁"),
        contract(8002, "홍길동", "01000005678", setOf(JoinRoute.REREGISTER), PaymentMethod.CARD, 300_000, LocalDate.of(2026, 11, 7), "연장 5회"),
        contract(8003, "김민준", "01000001234", setOf(JoinRoute.NEW, JoinRoute.REFERRAL), PaymentMethod.TRANSFER, 450_000, LocalDate.of(2026, 11, 3), "지인 이서연 소개"),
        contract(8004, "이서연", "01000004321", setOf(JoinRoute.NEW, JoinRoute.BANNER), PaymentMethod.CASH, 400_000, LocalDate.of(2026, 11, 11), ""),
        contract(8005, "박지훈", "01000009999", setOf(JoinRoute.NEW, JoinRoute.FLYER), PaymentMethod.CARD, 600_000, LocalDate.of(2026, 9, 30), "골프 레슨 3개월"),
        // Split payment: 300k card + 200k transfer.
        contract(8006, "정하준", "01000006789", setOf(JoinRoute.NEW, JoinRoute.INTERNET), PaymentMethod.CARD, 500_000, LocalDate.of(2026, 9, 15), "").copy(
            paymentMethods = setOf(PaymentMethod.CARD, PaymentMethod.TRANSFER),
            paymentAmounts = mapOf(PaymentMethod.CARD to 300_000L, PaymentMethod.TRANSFER to 200_000L),
        ),
    )

    /**
     * Builds a row paid by the single method pay. The split-payment row overrides payments and
     * paymentAmounts afterwards with copy.
     */
    private fun contract(id: Long, name: String, phone: String, routes: Set<JoinRoute>, pay: PaymentMethod, amount: Long, activate: LocalDate, notes: String): ContractRecord {
        // Created/updated timestamps are 18:00 Seoul time on the contract day.
        val millis = activate.atTime(18, 0).atZone(ZoneId.of("Asia/Seoul")).toInstant().toEpochMilli()
        // createdAtMillis and updatedAtMillis are the same instant, and contractDate is the
        // activate day itself. Seoul is UTC+9 with no daylight saving, so 18:00 there is 09:00 UTC
        // on the same calendar day.
        return ContractRecord(
            id = id,
            name = name,
            phone = phone,
            joinRoutes = routes,
            paymentMethods = setOf(pay),
            notes = notes,
            amount = amount,
            contractDate = activate,
            createdAt = millis,
            updatedAt = millis,
        )
    }
}
