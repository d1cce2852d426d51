package com.velnerio.feature.assistant

import com.velnerio.feature.assistant.screen.ScreenHostSlot

/** 현재 화면의 내부 route를 화면 호스트로 위임한다. */
internal class ScreenRouteEngine(
    private val screenHosts: ScreenHostSlot,
) {
    /**
     * Null when no screen host is current; nothing is called then.
     */
    suspend fun currentRoute(): String? = screenHosts.current?.currentRoute()
}
