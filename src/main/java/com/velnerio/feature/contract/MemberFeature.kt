/*
 * Adds a member-management feature entry that reuses the contract home screen but always opens it
 * on the Members tab. Its summary builds text from the repository's record stream and falls back
 * to null on failure. Two navigation destinations are registered, a typed home route and a rail
 * tab root, and both pass the shared deps and navController.
 */
package com.velnerio.feature.contract

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.velnerio.core.ui.R
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.navigation.FeatureEntry
import com.velnerio.core.ui.navigation.FlexTabRoot
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.domain.ContractStats
import com.velnerio.feature.contract.ui.home.HomeTab
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * 회원 관리용 [FeatureEntry].
 *
 * [ContractDeps]를 사용하되 홈 화면을 항상 [HomeTab.Members] 탭으로 연다.
 */
class MemberFeature(
    private val deps: ContractDeps,
) : FeatureEntry {

    override val id: String = "member"
    override val title: String = "회원 관리"
    override val description: String = "회원 정보와 계약 내역을 한눈에 봐요"
    override val icon: ImageVector = Icons.Rounded.Person
    override val illustration: Int = R.drawable.illus_contract
    override val icon3d: Int? = FlexImages.flatMember
    /**
     * The start destination uses a MemberHomeRoute built with its default arguments.
     */
    override val startRoute: Any = MemberHomeRoute()
    /** 레일 탭 라우트. */
    override val tabRoute: Any? = MemberTabRoute
    override val requiresAi: Boolean = false

    /**
     * The catch sits after flowOn, so it also handles errors thrown while mapping on
     * Dispatchers.Default. After it emits null the flow completes, so later repository changes are
     * no longer reflected.
     */
    override fun summary(): Flow<String?> =
        deps.repository.observeAll()
            .map<List<ContractRecord>, String?> { ContractStats.memberSummaryText(it) }
            .flowOn(Dispatchers.Default)
            .catch { emit(null) }

    override fun registerGraph(builder: NavGraphBuilder, navController: NavHostController) {
        builder.composable<MemberHomeRoute> { entry ->
            val args = remember(entry) {
                // If the route cannot be decoded, a default MemberHomeRoute is used so the screen
                // still opens. remember(entry) keeps the arguments stable across recompositions of
                // the same entry.
                runCatching { entry.toRoute<MemberHomeRoute>() }
                    .getOrElse { MemberHomeRoute() }
                    .toHomeArgs()
            }
            ContractHomeDestination(
                deps = deps,
                entry = entry,
                args = args,
                mode = HomeTab.Members,
                navController = navController,
            )
        }
        // 회원 탭 루트: 기본 인자로 회원 탭을 연다.
        builder.composable<MemberTabRoute> { entry ->
            FlexTabRoot(tabKey = "member") {
                // This uses a fresh ContractHomeRoute() instead of decoding the entry, so the tab
                // always starts with default arguments.
                ContractHomeDestination(
                    deps = deps,
                    entry = entry,
                    args = ContractHomeRoute(),
                    mode = HomeTab.Members,
                    navController = navController,
                )
            }
        }
    }
}
