package com.velnerio.feature.contract

import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentMethod
import com.velnerio.feature.contract.domain.BatchFailures
import com.velnerio.feature.contract.domain.BatchSaveCheck
import com.velnerio.feature.contract.domain.ContractBatch
import com.velnerio.feature.contract.domain.ContractDraft
import com.velnerio.feature.contract.domain.DraftEdit
import com.velnerio.feature.contract.domain.MemberPrefill
import com.velnerio.feature.contract.domain.MemberPrefills
import com.velnerio.feature.contract.domain.PaymentSplit
import com.velnerio.feature.contract.domain.applyEdit
import com.velnerio.feature.contract.domain.reviewChecksAfterEdit
import com.velnerio.feature.contract.server.ContractWireMapping
import com.velnerio.feature.contract.server.WireContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the review, batch and server jobs rest on. */
class ContractRulesTest {

    @Test
    fun batchSaveAsksBeforeSkippingUnreadPagesAndRejectsNamelessOnes() {
        var items = ContractBatch.create(listOf("/a.jpg", "/b.jpg"), listOf("a", "b"))
        items = ContractBatch.started(items, 0)
        items = ContractBatch.failed(items, 0, BatchFailures.unexpected)
        items = ContractBatch.started(items, 1)
        items = ContractBatch.failed(items, 1, BatchFailures.unexpected)
        items = ContractBatch.edit(items, 1, DraftEdit.Name("홍길동"))
        assertEquals(BatchSaveCheck.NeedsSkip(blankIds = listOf(0), saveIds = listOf(1)), ContractBatch.saveCheck(items))

        items = ContractBatch.edit(items, 0, DraftEdit.Notes("메모만"))
        val invalid = ContractBatch.saveCheck(items) as BatchSaveCheck.Invalid
        assertEquals(0, invalid.id)
    }

    @Test
    fun editingTheTotalFlagsAndClearsAPaymentSplitMismatch() {
        val draft = ContractDraft(paymentMethods = setOf(PaymentMethod.CARD, PaymentMethod.CASH))
            .applyEdit(DraftEdit.Payments(setOf(PaymentMethod.CARD, PaymentMethod.CASH), mapOf(PaymentMethod.CARD to 100L, PaymentMethod.CASH to 50L)))
        val wrong = DraftEdit.Amount("200")
        val (checks, hints) = reviewChecksAfterEdit(emptySet(), emptyMap(), draft.applyEdit(wrong), wrong)
        assertTrue(ContractField.PAYMENT_METHODS in checks)
        assertTrue(hints.getValue(ContractField.PAYMENT_METHODS).startsWith("결제 금액 합계"))

        val right = DraftEdit.Amount("150")
        val (after, afterHints) = reviewChecksAfterEdit(checks, hints, draft.applyEdit(right), right)
        assertEquals(emptySet<ContractField>(), after)
        assertEquals(emptyMap<ContractField, String>(), afterHints)
    }

    @Test
    fun paymentNotesReadTensOfMillionsAndDecimalThousands() {
        assertEquals(
            mapOf(PaymentMethod.CARD to 30_000_000L, PaymentMethod.CASH to 1_500L),
            PaymentSplit.parse("카드 3천만원, 현금 1.5천원"),
        )
    }

    @Test
    fun memberPrefillFillsBlanksAndFlagsADifferentPhone() {
        val read = ContractDraft(phoneDigits = "01099990000")
        val result = MemberPrefills.merge(read, setOf(ContractField.NAME), MemberPrefill("홍길동", "01012345678"))
        assertEquals("홍길동", result.draft.name)
        assertEquals("01099990000", result.draft.phoneDigits)
        assertEquals(setOf(ContractField.PHONE), result.mismatched)
        assertEquals(setOf(ContractField.PHONE), result.needsCheck)
        assertEquals(setOf(JoinRoute.REREGISTER), result.draft.joinRoutes)
    }

    @Test
    fun serverContractKeepsOnlyKnownMethodsAndTheirPositiveAmounts() {
        val wire = WireContract(
            id = "c1", name = "홍길동", joinRoutes = listOf("NEW", "SPACESHIP"),
            paymentMethods = listOf("CARD", "BARTER"),
            paymentAmounts = mapOf("CARD" to 100L, "CASH" to 50L, "BARTER" to 5L),
            contractDate = "not a date", photoId = "p1",
        )
        val record = ContractWireMapping.toRecord(7L, wire, null)
        assertEquals(setOf(JoinRoute.NEW), record.joinRoutes)
        assertEquals(setOf(PaymentMethod.CARD), record.paymentMethods)
        assertEquals(mapOf(PaymentMethod.CARD to 100L), record.paymentAmounts)
        assertEquals(null, record.contractDate)
        assertTrue(record.serverPhoto)
    }
}
