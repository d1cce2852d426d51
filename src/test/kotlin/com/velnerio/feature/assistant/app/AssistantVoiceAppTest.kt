package com.velnerio.feature.assistant.app

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import com.velnerio.app.FlexApplication
import com.velnerio.feature.assistant.AssistantAppScreens
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** A spoken question from the Home voice card (SpeechRecognizer shadow), answered and read aloud with "소리로 듣기" on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AssistantVoiceAppTest : AssistantAppScreens() {

    @Test
    fun spokenQuestionIsAnsweredAndReadAloud() {
        // A phone with the mic allowed, a Korean recognition service and a Korean voice.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val recognition = ComponentName("speech", "speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognition)
        shadowOf(app.packageManager).addIntentFilterForService(recognition, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        startLocalAtHome()

        click("말로 물어보세요")
        until("the recognizer") { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("ko-KR", recognizer.lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
        recognizer.triggerOnPartialResults(results("오늘 재고"))
        waitFor("오늘 재고")
        recognizer.triggerOnResults(results("오늘 재고 알려 줘"))

        val answer = answered()
        assertEquals("오늘 재고 알려 줘", answer.question)
        waitFor(answer.text)
        settle()
        shot("assistant", "voice-answer")
        // The engine reports itself ready, as a device's TTS service does.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(answer.text, tts.lastSpokenText)
    }

    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }
}
