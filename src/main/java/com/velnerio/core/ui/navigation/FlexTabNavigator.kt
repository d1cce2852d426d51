package com.velnerio.core.ui.navigation

import com.velnerio.core.ui.components.FlexTab
import kotlinx.coroutines.flow.Flow

// 코어가 기능을 모른 채 탭을 열고, 기능이 코어를 모른 채 탭바를 다루는 접점.
interface FlexTabNavigator {
    // 다시 누른 탭의 키
    val reselects: Flow<String>

    val tabs: List<FlexTab>

    // 하단 탭바를 그리는가
    val showBottomBar: Boolean

    fun select(tab: FlexTab)

    // 현재 탭을 다시 눌렀을 때
    fun reselect(tab: FlexTab)

    /**
     * Both attach and detach do nothing by default, so navigators that don't track tab roots can
     * skip them.
     */
    fun attachTabRoot(owner: Any, state: FlexTabBarState) {}

    fun detachTabRoot(owner: Any, state: FlexTabBarState) {}
}
