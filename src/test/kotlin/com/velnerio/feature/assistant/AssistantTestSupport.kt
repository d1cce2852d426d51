package com.velnerio.feature.assistant

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/** Runs [block] off the main thread while the test thread drives the main looper and its clock. */
internal fun <T> onMain(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.Default).async { block() }
    val until = System.currentTimeMillis() + 15_000
    while (!result.isCompleted && System.currentTimeMillis() < until) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
    return runBlocking { result.await() }
}
