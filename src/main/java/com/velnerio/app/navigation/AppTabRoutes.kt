package com.velnerio.app.navigation

import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import com.velnerio.core.ui.navigation.AppRoutes

/**
 * 하단탭을 `saveState`/`restoreState` 붙여 전환한다 — 백스택에 홈 entry 가 있으면 홈까지, 없으면
 * graph 시작 목적지까지 상태를 저장하며 pop 한다.
 */
internal fun NavController.selectTab(route: Any) {
  // getBackStackEntry throws when Home is absent; runCatching turns that into false.
  val restorable = runCatching { getBackStackEntry(AppRoutes.Home::class) }.isSuccess
  navigate(route) {
    if (restorable) {
      popUpTo(AppRoutes.Home::class) { saveState = true }
    } else {
      popUpTo(graph.findStartDestination().id) { saveState = true }
    }
    // This avoids stacking a duplicate entry when the target is already on top.
    launchSingleTop = true
    restoreState = true
  }
}
