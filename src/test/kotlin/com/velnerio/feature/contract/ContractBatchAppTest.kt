package com.velnerio.feature.contract

import android.net.Uri
import com.velnerio.app.FlexApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Several contract photos from files → batch review, each read by the AI (LLM stand-in) → named → all saved. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ContractBatchAppTest : ContractAppScreens() {

    @Test
    fun filesAreReadNamedAndSavedTogether() {
        claudeLoggedIn()
        openTab("계약서")
        tap("계약서 스캔")
        tap("파일에서 가져오기")
        answer(startedForResult(), Uri.fromFile(photo("a.jpg")), Uri.fromFile(photo("b.jpg")))

        await("계약서 2장 확인")
        until("both read", 60_000) { !seen("AI가 계약서를 읽고 있어요") && !seen("계약서 1") && !seen("계약서 2") }
        shot("contract", "batch-1-read")
        for ((page, name) in listOf(1 to "이서연", 2 to "박지훈")) {
            tap("이름 없음")
            await("$page/2 계약서")
            tap("이름")
            await("이름 수정")
            enter("홍길동", name)
            tap("확인")
            back()
        }
        tap("모두 저장", substring = true)

        until("saved", 30_000) { runBlocking { contracts.getAll() }.size == 2 }
        assertEquals(setOf("이서연", "박지훈"), runBlocking { contracts.getAll() }.map { it.name }.toSet())
        await("이서연")
        shot("contract", "batch-2-saved")
    }
}
