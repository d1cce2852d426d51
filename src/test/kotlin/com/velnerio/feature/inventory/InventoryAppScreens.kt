package com.velnerio.feature.inventory

import androidx.test.core.app.ApplicationProvider
import com.velnerio.app.FlexApplication
import com.velnerio.app.TextAppScreens
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.common.ScanStorage
import com.velnerio.feature.inventory.data.InventoryDatabase
import com.velnerio.feature.inventory.data.InventoryRepository
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryRecord
import java.time.LocalDate
import stubs.llm.LlmStub

/**
 * The inventory jobs walked from MainActivity. Sheets and dialogs open windows of their own, so
 * these helpers look through every window the app has added, the topmost first.
 */
abstract class InventoryAppScreens : TextAppScreens() {

    protected val app: FlexApplication get() = ApplicationProvider.getApplicationContext()
    protected val today: LocalDate = LocalDate.now()

    /** The Room store the app's InventoryFeature reads in local mode (one database per process). */
    protected val repo: InventoryRepository by lazy { InventoryRepository(InventoryDatabase.get(app), ScanStorage(app)) }

    protected fun record(items: String, amount: Long?, category: InventoryCategory, date: LocalDate = today, image: String = "") =
        InventoryRecord(date = date, totalAmount = amount, itemsText = items, category = category, imagePath = image,
            createdAt = System.currentTimeMillis(), updatedAt = System.currentTimeMillis())

    /**
     * Local mode: onboarding "나중에 할게요" → Home → the 재고 tab. With [claude], the LLM stand-in
     * stands behind a Claude key logged in through the app's own AI service.
     */
    protected fun openInventoryTab(claude: Boolean = false) {
        openHome(claude)
        click("재고")
        settle()
    }

    /** Local mode: onboarding "나중에 할게요" → Home; [claude] as for [openInventoryTab]. */
    protected fun openHome(claude: Boolean = false) {
        if (claude) {
            System.setProperty("velnerio.anthropic.base.url", LlmStub.start())
        }
        launch()
        waitFor("나중에 할게요")
        click("나중에 할게요")
        settle()
        if (claude) offMain { app.container.aiService.login(AiProvider.CLAUDE, "sk-ant-api03-test-key-0001") }
    }
}
