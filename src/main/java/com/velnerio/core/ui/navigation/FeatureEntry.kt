package com.velnerio.core.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.velnerio.core.ui.assistant.FeatureAssistant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

// 기능이 등록하는 계약. 코어는 이 계약만 알고 어떤 기능이 켜져 있는지는 모른다.
// Route는 기능 모듈의 타입이라 Any로 받는다.
interface FeatureEntry {
    val id: String
    val title: String
    val description: String
    val icon: ImageVector
    val illustration: Int
    val startRoute: Any
    val requiresAi: Boolean
    val tabRoute: Any? get() = null
    // 홈에서 곧바로 여는 동작의 route. 없으면 null.
    val quickActionRoute: Any? get() = null
    // 3D 아이콘 리소스. 없으면 null.
    val icon3d: Int? get() = null
    /**
     * Null by default, so a feature without an assistant needs no override.
     */
    val assistant: FeatureAssistant? get() = null
    // 홈에 보여줄 요약 한 줄. 기본은 null.
    fun summary(): Flow<String?> = flowOf(null)
    // 홈 최근 활동에 쓰는 기능별 최근 항목. 기본은 빈 목록.
    fun recent(limit: Int = 5): Flow<List<HomeRecentItem>> = flowOf(emptyList())

    /**
     * Every feature must implement this to add its own destinations to the shared graph.
     */
    fun registerGraph(
        builder: NavGraphBuilder,
        navController: NavHostController,
    )
}
