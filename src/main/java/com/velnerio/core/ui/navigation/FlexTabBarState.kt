package com.velnerio.core.ui.navigation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// 탭 루트가 쥐는 탭바 상태. leave()는 홈 탭이 아니면 홈 탭으로 옮긴다.
class FlexTabBarState(
    val key: String,
    val navigator: FlexTabNavigator,
) {
    /**
     * Features can read this, but only this module can set it.
     */
    var barDrawn by mutableStateOf(false)
        internal set

    /**
     * Returns false without selecting when already on home or when no tab has the key "home".
     */
    fun leave(): Boolean {
        val home = FlexTabRules.leaveTarget(key, navigator.tabs) ?: return false
        navigator.select(home)
        return true
    }
}
