package com.velnerio.feature.assistant

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.TestKeystore
import com.velnerio.core.ai.createAiService
import com.velnerio.core.ui.assistant.AssistantScreen
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.llm.LlmStub

@RunWith(RobolectricTestRunner::class)
class AssistantVoiceTest {

    @Test
    fun spokenQuestionIsAnsweredAndReadAloud() {
        System.setProperty("velnerio.anthropic.base.url", LlmStub.start())
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val recognition = ComponentName("speech", "speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognition)
        shadowOf(app.packageManager).addIntentFilterForService(recognition, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        startProcessLifecycle(app)
        TestKeystore.install()
        val ai = createAiService(app)
        onMain { ai.login(AiProvider.CLAUDE, "sk-ant-api03-test-key-0001") }
        val controller = AssistantController.create(app, ai, emptyList(), listOf(AssistantScreen("screen-home", "홈", "home")))

        controller.startListening()
        ShadowLooper.idleMainLooper()
        assertEquals(AssistantPhase.Listening(), controller.state.value.phase)
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("ko-KR", recognizer.lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
        recognizer.triggerOnPartialResults(results("오늘 재고"))
        assertEquals("오늘 재고", (controller.state.value.phase as AssistantPhase.Listening).partial)
        recognizer.triggerOnResults(results("오늘 재고 알려 줘"))

        val answer = awaitAnswer(controller)
        assertEquals("오늘 재고 알려 줘", answer.question)
        // The engine reports itself ready, as a device's TTS service does.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(answer.text, tts.lastSpokenText)
    }

    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }
}
