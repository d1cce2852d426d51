package com.velnerio.app.navigation

import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import com.velnerio.app.shell.ModeConfig
import com.velnerio.app.shell.ShellLogic
import com.velnerio.core.ui.components.FlexAppTabs
import com.velnerio.core.ui.components.FlexRoleTabs
import com.velnerio.core.ui.components.FlexTab
import com.velnerio.core.ui.navigation.AppRoutes
import com.velnerio.core.ui.navigation.FeatureEntry
import com.velnerio.core.ui.navigation.RoleFeature
import kotlin.reflect.KClass

private const val TAG = "AppTabs"
class AppTabs(
  /** 표시 순서대로 나열되어 있다. */
  val tabs: List<FlexTab>,
  /** 탭 키 -> 그 root 목적지 route. */
  val routes: Map<String, Any>,
  /** 탭 root route 클래스 -> 해당 기능 시작 route 클래스의 fully-qualified 이름. */
  val rootNames: Map<KClass<*>, String>,
) {

  /** [routes] 에 등록된 root route 들의 클래스. */
  val rootClasses: Set<KClass<*>> = routes.values.map { it::class }.toSet()

  /** [destination] 이 어떤 탭의 root 이면 그 탭 키(아니면 null). 처음 일치하는 키를 반환한다. */
  fun keyOfRoot(destination: NavDestination?): String? =
    destination?.let { routes.entries.firstOrNull { (_, route) -> it.hasRoute(route::class) }?.key }

  /**
   * [rootInStack] 이 true 인 첫 탭 키를 고른다. 홈은 다른 탭이 하나도 해당하지 않을 때만 고르고,
   * 그것도 아니면 null.
   */
  inline fun selectedKey(rootInStack: (Any) -> Boolean): String? {
    for ((key, route) in routes) {
      // Home is skipped here because selectTab keeps it beneath other tabs, so it matches only
      // when no other root is in the stack.
      if (key != "home" && rootInStack(route)) return key
    }
    val home = routes["home"] ?: return null
    if (rootInStack(home)) return "home"
    return null
  }

  companion object {
    /** 표준 탭 셋 중 [features] 가 탭 route 를 제공하는 것만으로 조립한다. 홈과 "all" 은 항상 포함된다. */
    fun from(features: List<FeatureEntry>): AppTabs {
      val routes = mutableMapOf<String, Any>()
      val rootNames = mutableMapOf<KClass<*>, String>()
      routes["home"] = AppRoutes.Home
      for (entry in features) {
        // A feature whose tabRoute throws or is null is skipped instead of failing the whole set.
        val route = runCatching { entry.tabRoute }.getOrNull() ?: continue
        // Feature ids not among the standard keys get no tab, even with a tabRoute.
        if (FlexAppTabs.standard.any { it.key == entry.id }) {
          routes[entry.id] = route
          // qualifiedName is null for local or anonymous classes, and then no name is recorded.
          entry.startRoute::class.qualifiedName?.let { rootNames[route::class] = it }
        }
      }
      // This is set after the loop, so it replaces any feature route keyed "all".
      routes["all"] = AllRoute
      // Tab order follows FlexAppTabs.standard, not the order of features.
      return AppTabs(FlexAppTabs.standard.filter { it.key in routes }, routes, rootNames)
    }

    /**
     * 모드 [mode]의 하단탭 셋을 조립한다.
     *
     * 기능 탭의 root 는 [FeatureEntry.tabRoute]가, 그 밖의 탭 root 는 [roles] 중 처음 해석되는 것이 제공한다.
     */
    fun forMode(mode: ModeConfig, features: List<FeatureEntry>, roles: List<RoleFeature>): AppTabs {
      val routes = mutableMapOf<String, Any>()
      val rootNames = mutableMapOf<KClass<*>, String>()
      routes["home"] = AppRoutes.Home
      for (key in ShellLogic.appTabKeys(mode)) {
        when (key) {
          "inventory", "member", "contract" -> {
            // A missing feature or a failing tabRoute drops this tab.
            val entry = features.firstOrNull { it.id == key } ?: continue
            val route = runCatching { entry.tabRoute }.getOrNull() ?: continue
            routes[key] = route
            entry.startRoute::class.qualifiedName?.let { rootNames[route::class] = it }
          }
          "all" -> routes["all"] = AllRoute
          "home" -> Unit
          else -> roles.firstNotNullOfOrNull { runCatching { it.tabRoot(key) }.getOrNull() }
            ?.let { routes[key] = it }
        }
      }
      // Home is forced first. For keys [inventory, home, all] the order is home, inventory, all;
      // keys without a route are omitted.
      val ordered = listOf("home") + ShellLogic.appTabKeys(mode).filter { it != "home" }
      return AppTabs(ordered.mapNotNull { key -> if (key in routes) FlexRoleTabs.byKey(key) else null }, routes, rootNames)
    }

    /**
     * 하단바 표시 여부 판정.
     *
     * [reportedByRoot]가 있으면 그 값을 따르고, 없으면 탭 root 이면서 하단바 레이아웃일 때만 표시한다.
     */
    fun tabBarShown(
      reportedByRoot: Boolean?,
      isTabRoot: Boolean,
      bottomBarLayout: Boolean,
    ): Boolean = reportedByRoot ?: (isTabRoot && bottomBarLayout)

    /** 탭 전환 전후로 현재 entry id 가 달라졌으면 true. */
    fun entryChanged(entryBefore: String?, entryAfter: String?): Boolean =
      entryBefore != entryAfter
  }
}
