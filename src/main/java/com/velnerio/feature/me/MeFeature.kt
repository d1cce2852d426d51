/*
 * Plugs the "me" role into the app: it supplies the tab root for the "me" key, builds home cards,
 * offers an assistant that opens the contracts screen, and registers two navigation destinations.
 * One `MeApi` and one `MemberHomeRepository` are created per feature instance and shared by all
 * cards and screens. `onSignedOut` clears that shared home data. `accountRoute` is read each time
 * the "me" tab composes, so it must be set before that screen is shown.
 */
package com.velnerio.feature.me

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.dropUnlessResumed
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.ServerClient
import com.velnerio.core.ui.assistant.FeatureAssistant
import com.velnerio.core.ui.navigation.AppRoutes
import com.velnerio.core.ui.navigation.FlexTabRoot
import com.velnerio.core.ui.navigation.RoleFeature
import com.velnerio.core.ui.navigation.ScreensOnlyAssistant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class MeFeature(
    private val server: ServerClient,
    private val media: MediaClient,
) : RoleFeature {

    override val id = "me"

    /** 账户中心路由；为 null 时"我"页不提供账户入口。 */
    var accountRoute: Any? = null

    private val api = MeApi(server)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The three data cards read this single instance, so they see the same loaded state.
     */
    private val home = MemberHomeRepository(api, scope)

    override fun tabRoot(tabKey: String): Any? =
        if (tabKey == "me") MeTabRoute else null

    /**
     * Unknown keys yield null, meaning no card; "no_member_profile" ignores the open callback.
     */
    override fun homeCard(key: String): (@Composable ((Any) -> Unit) -> Unit)? = when (key) {
        "no_member_profile" ->
            @Composable { _ -> NoProfileCard() }
        "next_lesson" ->
            @Composable { onOpen -> NextLessonCard(home, onOpen) }
        "my_pro" ->
            @Composable { onOpen -> MyProCard(home, onOpen) }
        "latest_note" ->
            @Composable { onOpen -> LatestNoteCard(home, onOpen) }
        else -> null
    }

    /** 退出登录时复位会员首页数据 */
    override fun onSignedOut() {
        home.reset()
    }

    /** 只提供"我的合同"页面跳转。 */
    override fun assistant(mode: String): FeatureAssistant? {
        // Any word other than "me.contracts" resolves to null; the second lambda argument is
        // unused.
        return ScreensOnlyAssistant(navScreens = listOf("me.contracts")) { word, _ ->
            if (word == "me.contracts") MyContractsRoute else null
        }
    }

    override fun registerGraph(builder: NavGraphBuilder, navController: NavHostController) {
        // 底部 tab 首页："我"
        builder.composable<MeTabRoute> {
            FlexTabRoot("me") {
                // The factory runs only when this back-stack entry has no stored view model yet.
                val vm: MeTabViewModel = viewModel { MeTabViewModel(api) }
                MeTabScreen(
                    viewModel = vm,
                    onOpenContracts = { navController.navigate(MyContractsRoute) { launchSingleTop = true } },
                    onOpenAccount = accountRoute?.let { route -> { navController.navigate(route) { launchSingleTop = true } } },
                )
            }
        }
        // push 栈：我的合同页（非 tab）
        builder.composable<MyContractsRoute> {
            val vm: MyContractsViewModel = viewModel { MyContractsViewModel(api) }
            MyContractsScreen(
                viewModel = vm,
                onBack = dropUnlessResumed { navController.popBackStack() },
                onOpenPhoto = { id ->
                        navController.navigate(AppRoutes.MediaViewer(id, "image")) { launchSingleTop = true }
                },
            )
        }
    }
}
