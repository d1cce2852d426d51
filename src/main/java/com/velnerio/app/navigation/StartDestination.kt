package com.velnerio.app.navigation

import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ui.navigation.AppRoutes

/**
 * 应用启动时的起始目的地，由 [decide] 决定。
 */
enum class StartDestination {
  /** 没有 AI 账号登录且 onboarding 未完成：进入 AI 账号设置页。 */
  Onboarding,

  /** 主页。 */
  Home,

  ;
  /**
   * 起始目的地对应的类型安全 route 对象。
   */
  fun route(): Any = when (this) {
    Onboarding -> AppRoutes.AiAccount(onboarding = true)

    Home -> AppRoutes.Home
  }

  companion object {
    /**
     * 无 AI 账号状态或已有账号登录时进入 Home；onboarding 明确未完成时进入 Onboarding；
     * 其余情况进入 Home。
     */
    fun decide(aiState: AiAccountState?, onboardingDone: Boolean?): StartDestination =
      when {
        // A missing account state goes Home without consulting onboardingDone.
        aiState == null -> Home
        aiState.anyLoggedIn -> Home
        // Only an explicit false leads to Onboarding; a null flag falls through to Home.
        onboardingDone == false -> Onboarding
        else -> Home
      }
  }
}
