package com.velnerio.feature.settings

import androidx.lifecycle.compose.dropUnlessResumed
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import androidx.navigation.compose.composable

import com.velnerio.core.ai.AiService
import com.velnerio.core.ui.navigation.AppRoutes
import com.velnerio.feature.settings.account.AiAccountRoute
import com.velnerio.feature.settings.general.SettingsRoute
import com.velnerio.feature.settings.general.SettingsToggle

/**
 * 설정 피처의 진입점. `registerGraph`로 설정 화면들을 네비게이션 그래프에 끼워 넣는다.
 *
 * 등록하는 화면:
 *  - [AppRoutes.AiAccount] — AI 계정 화면. [ServerAiHooks]가 있으면 그 화면을, 없으면 [AiAccountRoute]를 그린다.
 *    계속하면 onOnboardingFinished를 부른 뒤 홈으로 이동한다.
 *  - [AppRoutes.Settings] — 설정 화면([SettingsRoute]). AI 계정 화면으로 들어가는 진입 버튼은 설정 화면이 그린다(onOpenAiAccount).
 */
class SettingsFeature(
    private val ai: AiService,
    private val versionName: String,
    /** AI 계정 화면에서 계속할 때 부르는 기본 콜백. */
    private val onOnboardingFinished: () -> Unit = {},
    /** 설정 화면에 보일 토글들. */
    private val toggles: List<SettingsToggle> = emptyList(),
    /** non-null = 서버 모드: AI 계정 화면을 이 훅의 화면으로 대체하고 설정 화면에도 넘긴다. null = 기본 클라이언트 모드. */
    private val serverAi: ServerAiHooks? = null,
) {
    // The default is the constructor callback; a caller may pass another for this graph only.
    fun registerGraph(
        builder: NavGraphBuilder,
        navController: NavHostController,
        onOnboardingFinished: () -> Unit = this.onOnboardingFinished,
    ) {
        builder.composable<AppRoutes.AiAccount> { entry ->
            val route: AppRoutes.AiAccount = entry.toRoute()
            // dropUnlessResumed ignores calls while the entry is not resumed, such as
            // mid-transition, so a double tap cannot pop twice.
            val onBack = dropUnlessResumed {
                navController.popBackStack()
            }
            val onHome = dropUnlessResumed {
                // '온보딩 종료'를 알린 뒤 홈으로 이동하며 AI 계정 항목을 스택에서 제거한다.
                onOnboardingFinished()
                navController.navigate(AppRoutes.Home) {
                    // Removes AiAccount and everything above it, so back from Home does not return
                    // to the account screen.
                    popUpTo<AppRoutes.AiAccount> { inclusive = true }
                    // Reuses Home if it is already on top instead of stacking a second copy.
                    launchSingleTop = true
                }
            }
            val hooks = serverAi
            if (hooks != null) {
                // 서버 모드: 계정 화면 대신 훅의 화면을 그린다. onBack만 받는다.
                hooks.screen(onBack)
            } else {
                AiAccountRoute(
                    ai = ai,
                    onboarding = route.onboarding,
                    onBack = onBack,
                    onFinishOnboarding = onHome,
                )
            }
        }
        builder.composable<AppRoutes.Settings> {
            val onBack = dropUnlessResumed {
                navController.popBackStack()
            }
            val onAccount = dropUnlessResumed {
                // Opened from settings, so not in onboarding mode; launchSingleTop keeps repeated
                // taps from stacking a second account screen.
                navController.navigate(AppRoutes.AiAccount(onboarding = false)) {
                    launchSingleTop = true
                }
            }
            SettingsRoute(
                ai = ai,
                versionName = versionName,
                toggles = toggles,
                onBack = onBack,
                onOpenAiAccount = onAccount,
                serverAi = serverAi,
            )
        }
    }
}
