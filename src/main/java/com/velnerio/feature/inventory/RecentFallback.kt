package com.velnerio.feature.inventory

import com.velnerio.core.ui.navigation.HomeRecentItem

import kotlinx.coroutines.flow.FlowCollector

// При любой ошибке вместо исключения отдаём пустой список.
internal suspend fun FlowCollector<List<HomeRecentItem>>.recentFallback(@Suppress("UNUSED_PARAMETER") e: Throwable) {
    // The cause is discarded, so a failure looks like an empty list.
    emit(emptyList())
}
