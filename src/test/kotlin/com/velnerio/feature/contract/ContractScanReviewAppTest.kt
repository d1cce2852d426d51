package com.velnerio.feature.contract

import android.app.Activity
import android.net.Uri
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.velnerio.app.FlexApplication
import com.velnerio.core.ai.AiProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Home's quick action "계약서 추가" → camera (the document scanner stand-in hands back a page the
 * test makes) → single review read by the AI (LLM stand-in) → edited → saved.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ContractScanReviewAppTest : ContractAppScreens() {

    @Test
    fun cameraPageIsReadReviewedAndSaved() {
        claudeLoggedIn()
        openTab("계약서 추가")
        await("계약서를 어떻게 가져올까요?")
        tap("카메라로 스캔")
        await("계약서를 스캔할게요")
        GmsDocumentScanning.pages = listOf(Uri.fromFile(photo("contract.jpg")))
        tap("스캔 시작")
        val activity = shadowOf(controller!!.get())
        until("the scanner started") { activity.lastIntentSenderRequest != null }
        activity.callOnActivityResult(activity.lastIntentSenderRequest.requestCode, Activity.RESULT_OK, GmsDocumentScanning.resultIntent())

        await("다시 분석", timeoutMillis = 60_000)
        shot("contract", "review-1-read")
        tap("이름")
        await("이름 수정")
        enter("홍길동", "이서연")
        tap("확인")
        tap("저장")

        until("saved") { runBlocking { contracts.getAll() }.isNotEmpty() }
        val saved = runBlocking { contracts.getAll() }.single()
        assertEquals("이서연", saved.name)
        assertEquals(AiProvider.CLAUDE.name, saved.aiProvider)
        until("review closed") { !seen("계약서 확인") }
        shot("contract", "review-2-saved")
    }
}
