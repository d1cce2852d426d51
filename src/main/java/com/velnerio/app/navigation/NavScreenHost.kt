/*
 * Turns an assistant's request to open a route into Navigation actions and reports whether the
 * screen ended up shown. open() switches to uiContext and notes whether the requested root was
 * already on top. It then lets navigateForAssistant pick a branch, and either walks back through
 * the dispatcher or waits for RESUMED. Finally it reads the stack top again. Both open() and
 * currentRoute() judge the outcome from navController.currentBackStackEntry through rootOnTop() or
 * hasRoute.
 */
package com.velnerio.app.navigation

import androidx.activity.OnBackPressedDispatcher
import androidx.navigation.NavController
import androidx.navigation.NavDestination.Companion.hasRoute
import com.velnerio.core.ui.navigation.AppRoutes
import com.velnerio.feature.assistant.screen.ScreenHost
import com.velnerio.feature.assistant.screen.ScreenOpenResult
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext

/**
 * 基于 Navigation Compose 的 [ScreenHost] 实现。
 *
 * 导航分支交给 [navigateForAssistant] 决定，这里负责在 [uiContext] 上执行导航、
 * 回退以及等待目标 entry 进入 RESUMED，再根据 tab 根是否在栈顶得出打开结果。
 */
class NavScreenHost(
  private val navController: NavController,
  private val uiContext: CoroutineContext,
  private val backDispatcher: () -> OnBackPressedDispatcher?,
  /** 各 tab 根路由类，用于判断请求的路由是否是 tab 根。 */
  private val tabRootRoutes: Set<KClass<*>> = emptySet(),
  /** tab 根路由类到其对外名称的映射，供 [currentRoute] 使用。 */
  private val tabRootNames: Map<KClass<*>, String> = emptyMap(),
  /** 切换到某个 tab 根，参数是 tab 路由实例。默认使用 [selectTab]。 */
  private val switchTab: NavController.(Any) -> Unit = { selectTab(it) },
) : ScreenHost {
  // For a route that is not a root, tabRoot is null, so an Opened branch always yields OPENED.
  // Only root requests are checked against the stack top.
  override suspend fun open(route: Any): ScreenOpenResult {
    return withContext(uiContext) {
      // 请求的是根（Home 或某个 tab 根）时记下其路由类，用于之后校验根是否在栈顶。
      val tabRoot = if (route is AppRoutes.Home) AppRoutes.Home::class
      else if (route::class in tabRootRoutes) route::class
      else null
      // 导航前根是否已在栈顶，供 NothingOpened 分支判断。
      val rootWasTopBefore = rootOnTop(tabRoot)
      // rootWasTopBefore must be read before this call, because navigating replaces the current
      // entry it inspects.
      val openedVia = navController.navigateForAssistant(
        route,
        tabRootRoutes,
        switchTab,
      )
      when (openedVia) {
        is AssistantNavResult.Opened -> {
          // 等当前 entry 进入 RESUMED 后再检查栈顶。
          navController.currentBackStackEntry?.let { navController.awaitResumed(it) }
          // 请求的是根但根不在栈顶时视为失败。
          if (tabRoot != null && !rootOnTop(tabRoot)) ScreenOpenResult.FAILED else ScreenOpenResult.OPENED
        }

        AssistantNavResult.NothingOpened -> AssistantNavRules.rootOpenResult(
          rootWasTopBefore,
          rootOnTop(tabRoot),
          walked = false,
        )

        AssistantNavResult.BackToHome -> {
          // When backDispatcher() returns null, no walk happens. The result then depends only on
          // whatever is on top now.
          backDispatcher()?.let { navController.walkBackToHome(it) }
          AssistantNavRules.rootOpenResult(
            wasOnTop = false,
            isOnTop = rootOnTop(tabRoot),
            walked = true,
          )
        }

        is AssistantNavResult.BackToTabRoot -> {
          backDispatcher()?.let { navController.walkBackToTabRoot(openedVia.root, tabRootRoutes, it) }
          // 回退后根在栈顶时，先等它进入 RESUMED。
          val currentEntry =
            navController
              .currentBackStackEntry
              ?.takeIf { rootOnTop(tabRoot) }
          if (currentEntry != null) navController.awaitResumed(currentEntry)
          AssistantNavRules.rootOpenResult(
            wasOnTop = false,
            isOnTop = rootOnTop(tabRoot),
            walked = true,
          )
        }

        AssistantNavResult.Failed -> ScreenOpenResult.FAILED
      }
    }
  }

  /**
   * 当前栈顶的路由名：栈顶是 tab 根时返回 [tabRootNames] 中的名称，
   * 否则返回栈顶目的地的 route；没有栈顶 entry 时返回 null。
   */
  override suspend fun currentRoute(): String? =
    withContext(uiContext) {
      val entry = navController.currentBackStackEntry
      val destination = entry?.destination
      // A tab-root name takes precedence over the raw route string. If several keys match, the
      // first one in the map's iteration order wins.
      tabRootNames.entries.firstOrNull { destination?.hasRoute(it.key) == true }?.value
        ?: destination?.route
    }

  // Returns false for a null tabRoot or an empty back stack.
  private fun rootOnTop(tabRoot: KClass<*>?): Boolean =
    tabRoot != null &&
      navController.currentBackStackEntry
        ?.destination
        ?.hasRoute(tabRoot) ==
      true
}
