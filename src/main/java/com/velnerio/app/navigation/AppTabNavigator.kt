package com.velnerio.app.navigation

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.velnerio.core.ui.components.FlexTab
import com.velnerio.core.ui.navigation.FlexTabBarState
import com.velnerio.core.ui.navigation.FlexTabNavigator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * [FlexTabNavigator]의 NavController 기반 구현.
 *
 * 탭 목록은 [AppTabs]의 탭에 [badges] 카운트를 합쳐 만든다. 탭 전환 직후 현재 entry id 를 기억해
 * [isTabSwitch] 로 알려 주고, 다른 entry 가 보이면([onEntryShown]) 지운다.
 */
class AppTabNavigator(
  private val navController: NavController,
  private val appTabs: AppTabs,
  private val onReselectOffRoot: (Any) -> Unit = {},
) : FlexTabNavigator {

  override var showBottomBar: Boolean by mutableStateOf(true)

  /** 탭별 배지 카운트 (key -> count). 기본은 없음. */
  var badges: Map<String, Int> by mutableStateOf(emptyMap())

  // With no collectors a tryEmit is dropped. With slow collectors up to 4 reselect keys are
  // buffered, and tryEmit returns false and loses any beyond that.
  private val reselectEvents = MutableSharedFlow<String>(extraBufferCapacity = 4)
  override val reselects: Flow<String> = reselectEvents.asSharedFlow()

  /** 열려 있는 탭 root 별 바 상태 (owner -> [FlexTabBarState]). */
  private val roots = mutableStateMapOf<Any, FlexTabBarState>()

  // A badge is applied only for a count above zero; a zero, negative or missing count leaves the
  // tab unchanged.
  override val tabs: List<FlexTab>
    get() = appTabs.tabs.map { tab -> badges[tab.key]?.takeIf { it > 0 }?.let { tab.copy(badgeCount = it) } ?: tab }

  private var switchTargetId: String? = null

  /** [target] 이 방금 탭 전환으로 도착한 entry 인지. */
  fun isTabSwitch(target: NavBackStackEntry): Boolean = target.id == switchTargetId

  /** 보이는 entry 가 전환 대상이 아니면 대상을 지운다. */
  fun onEntryShown(entryId: String?) {
    // The switch flag lasts only while its target entry stays visible; the first different entry
    // shown clears it for good.
    if (entryId != switchTargetId) switchTargetId = null
  }

  override fun select(tab: FlexTab) {
    // An unknown tab key is ignored silently.
    val route = appTabs.routes[tab.key] ?: return
    // Navigation failures are logged instead of thrown, so a broken tab cannot crash a tap.
    try {
      switchTo(route)
    } catch (e: IllegalArgumentException) {
      Log.e("AppTabs", "Tab ${tab.key} has no destination", e)
    } catch (e: IllegalStateException) {
      Log.e("AppTabs", "Switching to tab ${tab.key} failed", e)
    }
  }

  /** 지정 목적지로 탭 전환을 수행하고, 현재 entry 가 바뀌었으면 그 entry id 를 [isTabSwitch] 용으로 기억한다. */
  fun switchTo(route: Any) {
    val entryIdBefore = navController.currentBackStackEntry?.id
    navController.selectTab(route)
    val entryIdAfter = navController.currentBackStackEntry?.id
    // When the current entry id is unchanged, for example reselecting the current tab under
    // launchSingleTop, no switch is recorded.
    switchTargetId = entryIdAfter.takeIf { AppTabs.entryChanged(entryIdBefore, entryIdAfter) }
  }

  override fun reselect(tab: FlexTab) {
    val route = appTabs.routes[tab.key] ?: return
    if (appTabs.keyOfRoot(navController.currentDestination) == tab.key) {
      // 현재 목적지가 이 탭의 root 이면 reselect 이벤트로 탭 키를 방출한다.
      reselectEvents.tryEmit(tab.key)
    } else {
      // root 가 아닌 곳에서의 reselect 는 호출부에 맡긴다.
      onReselectOffRoot(route)
    }
  }

  override fun attachTabRoot(owner: Any, state: FlexTabBarState) {
    roots[owner] = state
  }

  // Removal compares by identity, so a stale detach after a newer attach for the same owner leaves
  // the newer state in place.
  override fun detachTabRoot(owner: Any, state: FlexTabBarState) {
    // 같은 키를 공유하는 다른 root 의 상태를 지우지 않게, 자기 상태일 때만 해제.
    if (roots[owner] === state) roots.remove(owner)
  }

  /** root 별 바 상태 조회. */
  fun barDrawn(owner: Any?): Boolean? = owner?.let { roots[it] }?.barDrawn

}
