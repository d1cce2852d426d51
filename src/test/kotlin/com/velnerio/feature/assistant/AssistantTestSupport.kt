package com.velnerio.feature.assistant

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.startup.InitializationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/**
 * What the manifest's androidx.startup provider does on a device (Robolectric starts no providers),
 * then an activity on screen, so the process counts as started.
 */
internal fun startProcessLifecycle(app: Application) {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    Robolectric.buildActivity(ComponentActivity::class.java).setup()
}

/** Runs the main looper (its clock too) until the controller shows an answer (15 s at most). */
internal fun awaitAnswer(controller: AssistantController): AssistantAnswer {
    val until = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < until) {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        when (val phase = controller.state.value.phase) {
            is AssistantPhase.Answer -> return phase.answer
            is AssistantPhase.Error -> throw AssertionError("error phase: $phase")
            else -> Thread.sleep(5)
        }
    }
    throw AssertionError("no answer: ${controller.state.value.phase}")
}

/** Runs [block] off the main thread while the test thread drives the main looper and its clock. */
internal fun <T> onMain(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.Default).async { block() }
    val until = System.currentTimeMillis() + 15_000
    while (!result.isCompleted && System.currentTimeMillis() < until) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
    return runBlocking { result.await() }
}
