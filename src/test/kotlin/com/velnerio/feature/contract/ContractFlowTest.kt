package com.velnerio.feature.contract

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.velnerio.core.ai.createAiService
import com.velnerio.core.common.ScanStorage
import com.velnerio.core.server.MigrationIds
import com.velnerio.feature.contract.data.ContractDatabase
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.ContractRepository
import com.velnerio.feature.contract.data.PaymentMethod
import com.velnerio.feature.contract.migration.ContractMigrationSource
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.keystore.PhoneKeystore

/**
 * What ContractFeature hands to other parts in local mode: the Home summary and recent items, the
 * member summary, the assistant's search_contracts tool and the migration source over contracts.db.
 * (The screens' jobs are walked from MainActivity in the *AppTest classes.)
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContractFlowTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var feature: ContractFeature
    private lateinit var repository: ContractRepository

    @Before
    fun setUp() {
        PhoneKeystore.install()
        feature = ContractFeature(app, createAiService(app), ScanStorage(app))
        // The same contracts.db the feature reads in local mode.
        repository = ContractRepository(ContractDatabase.get(app).contractDao(), ScanStorage(app))
    }

    private fun record(name: String, phone: String, amount: Long, date: LocalDate) = ContractRecord(
        name = name, phone = phone, amount = amount, contractDate = date,
        paymentMethods = setOf(PaymentMethod.CARD), paymentAmounts = mapOf(PaymentMethod.CARD to amount),
    )

    @Test
    fun summaryRecentAssistantAndMigrationSourceReadTheStore() = runBlocking {
        repository.insert(record("홍길동", "01012345678", 300_000, LocalDate.of(2026, 11, 3)))
        repository.insert(record("홍길동", "01012345678", 200_000, LocalDate.of(2026, 12, 1)))
        repository.insert(record("김민준", "01099998888", 450_000, LocalDate.of(2026, 12, 5)))
        assertTrue(feature.summary().first()!!.contains("건"))
        assertEquals(listOf("김민준 님 계약", "홍길동 님 계약"), feature.recent(2).first().map { it.title })
        assertEquals("회원 2명", feature.memberFeature.summary().first())

        val tool = feature.assistant.tools.single { it.name == "search_contracts" }
        val result = tool.run(buildJsonObject { put("name", "홍길동") })
        assertEquals(2, result.data["contracts"]!!.jsonArray.size)

        val payload = ContractMigrationSource(app.getDatabasePath(ContractDatabase.FILE_NAME), ScanStorage(app).scansRoot)
            .read(MigrationIds("install-1"))
        assertEquals(3L, payload.summary.contracts)
        assertEquals(2L, payload.summary.members)
    }
}
