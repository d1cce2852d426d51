package com.velnerio.feature.inventory

import kotlinx.coroutines.flow.FlowCollector

// При ошибке Инвентаря строку сводки просто прячем.
internal suspend fun FlowCollector<String?>.summaryFallback(@Suppress("UNUSED_PARAMETER") e: Throwable) {
    // The cause is discarded, so a failure looks the same as a null summary.
    emit(null)
}
