package com.velnerio.core.ui.navigation

import com.velnerio.core.ui.components.FlexTab

// 홈이 아닌 탭에서 떠날 때 돌아갈 홈 탭을 찾는다. 홈 탭이면 null.
object FlexTabRules {
    fun leaveTarget(key: String, tabs: List<FlexTab>): FlexTab? {
        // Keys are compared literally. A list without a "home" tab also gives null.
        if (key == "home") return null
        return tabs.firstOrNull { it.key == "home" }
    }
}
