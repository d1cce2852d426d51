package com.velnerio.app.shell

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnerio.app.AppContainer
import com.velnerio.app.navigation.AppTabNavigator
import com.velnerio.app.navigation.navigateSafely
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.showFlexSnackbar
import com.velnerio.core.ui.navigation.OpenTab
import kotlinx.coroutines.launch

/**
 * 역할 홈 목적지를 구성한다. [shell] 상태, 기능 목록, 그리고 화면 이동(탭 선택·안전한 네비게이션)을
 * 연결한다. 이동이 시작되지 않으면 스낵바로 알린다.
 */
@Composable
fun RoleHomeDestination(
    container: AppContainer,
    navController: NavHostController,
    entry: NavBackStackEntry,
    shell: ShellHost,
    tabNavigator: AppTabNavigator,
) {
    // 이동이 안 될 때 안내할 스낵바 호스트.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // 화면이 RESUMED일 때만 이동한다. 이동하지 못하면 직전 스낵바를 내리고 오류 스낵바로 알린다.
    val open: (Any) -> Unit = remember(entry, tabNavigator, navController, scope) {
        { route ->
            if (entry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                // OpenTab은 키가 같은 탭을 선택하고, 나머지 경로는 안전한 네비게이션으로 연다.
                val opened = if (route is OpenTab) {
                    // find returns null when no tab has this key; also passes the found tab to
                    // select and returns it, so opened is true only after a matching tab was
                    // selected.
                    tabNavigator.tabs.find { it.key == route.key }?.also(tabNavigator::select) != null
                } else {
                    navController.navigateSafely(route)
                }
                // Taps made while the entry is not RESUMED never reach here, so they show no
                // error.
                if (!opened) {
                    // The snackbar call runs in the composition scope, so it is cancelled if this
                    // destination leaves composition.
                    scope.launch {
                        // Any snackbar still showing is dismissed first so the error does not wait
                        // behind it.
                        snackbarHostState.currentSnackbarData?.dismiss()
                        snackbarHostState.showFlexSnackbar(
                            message = "지금은 이 화면을 열 수 없어요. 앱을 다시 실행해 주세요.",
                            tone = BannerTone.Error,
                        )
                    }
                }
            }
        }
    }

    RoleHomeScreen(
        state = shell.state,
        roles = container.roleFeatures,
        snackbarHostState = snackbarHostState,
        onOpen = open,
        // 화면이 RESUMED일 때만 어시스턴트 듣기를 시작한다.
        onAskByVoice = {
            if (entry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                container.assistant.startListening()
            }
        },
        onSelectMode = shell.controller::selectMode,
        onRefresh = shell.controller::requestRefresh,
    )
}
