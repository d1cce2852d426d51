package com.velnerio.feature.contract

import androidx.test.core.app.ApplicationProvider
import com.velnerio.app.FlexApplication
import com.velnerio.app.TextAppScreens
import com.velnerio.core.ai.AiProvider
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.ContractStore
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import stubs.keystore.PhoneKeystore
import stubs.llm.LlmStub

/**
 * The contract and member jobs walked from MainActivity. Sheets and dialogs open windows of their
 * own, so these helpers look through every window the app has added, the topmost first.
 */
abstract class ContractAppScreens : TextAppScreens() {

    protected val app: FlexApplication get() = ApplicationProvider.getApplicationContext()

    /** The contracts the app's own contract feature holds, as AppContainer built it. */
    protected val contracts: ContractStore
        get() = app.container.features.filterIsInstance<ContractFeature>().single().repository

    protected fun seedContracts(): List<Long> = runBlocking {
        val today = LocalDate.now()
        listOf(
            contracts.insert(ContractRecord(name = "홍길동", phone = "01012345678", amount = 300_000, contractDate = today.minusMonths(1))),
            contracts.insert(ContractRecord(name = "홍길동", phone = "01012345678", amount = 200_000, contractDate = today.withDayOfMonth(1))),
            contracts.insert(ContractRecord(name = "김민준", phone = "01099998888", amount = 450_000, contractDate = today.minusMonths(2))),
        )
    }

    /** Local mode: onboarding "나중에 할게요" (shown while no AI is connected) → Home → the [tab] tab. */
    protected fun openTab(tab: String) {
        launch()
        until("onboarding or Home") { shown("나중에 할게요") || shown("전체") }
        if (shown("나중에 할게요")) click("나중에 할게요")
        settle()
        click(tab)
        settle()
    }

    /** The LLM stand-in behind a Claude key, logged in through the app's own AI service. */
    protected fun claudeLoggedIn() {
        System.setProperty("velnerio.anthropic.base.url", LlmStub.start())
        PhoneKeystore.install()
        offMain { app.container.aiService.login(AiProvider.CLAUDE, "sk-ant-api03-test-key-0001") }
    }
}
