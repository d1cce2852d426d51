package com.velnerio.core.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.velnerio.core.ui.assistant.FeatureAssistant

// 역할을 들고 등록되는 기능의 계약.
interface RoleFeature : HomeCardSource {
    val id: String

    // 탭 키에 맞는 루트 route
    fun tabRoot(tabKey: String): Any?

    override fun homeCard(key: String): (@Composable ((Any) -> Unit) -> Unit)? = null

    // 로그아웃 때 정리할 것이 있으면 구현한다
    fun onSignedOut() {}

    // null = 미탑재
    fun assistant(mode: String): FeatureAssistant? = null

    /**
     * This has no default, so every role feature must add its own destinations to the shared
     * graph.
     */
    fun registerGraph(
        builder: NavGraphBuilder,
        navController: NavHostController,
    )
}
