/*
 * Plugs the care role into the app. It maps tab keys to route objects, builds an assistant whose
 * screens depend on mode and whose actions resolve to routes, and registers five composable
 * destinations. A single CareApi and media preparer are shared by the view models created here,
 * and the preparer is cleared on sign-out. contractScanRoute is read each time the member detail
 * destination composes, so it must be set before that screen shows for scanning to appear.
 */
package com.velnerio.feature.care

import android.content.Context
import androidx.lifecycle.compose.dropUnlessResumed
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.ServerClient
import com.velnerio.core.ui.assistant.AssistantScreen
import com.velnerio.core.ui.assistant.FeatureAssistant
import com.velnerio.core.ui.media.AndroidMediaPreparer
import com.velnerio.core.ui.navigation.AppRoutes
import com.velnerio.core.ui.navigation.FlexTabRoot
import com.velnerio.core.ui.navigation.RoleFeature
import com.velnerio.core.ui.navigation.ScreensOnlyAssistant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 케어 기능. 탭 루트, 어시스턴트 화면/액션, 내비게이션 그래프를 제공한다.
 */
class CareFeature(
    context: Context,
    private val server: ServerClient,
    private val media: MediaClient,
) : RoleFeature {
    override val id = "care"

    /**
     * Built once and handed to every view model this graph creates.
     */
    private val api = CareApi(server)
    private val preparer = AndroidMediaPreparer(context)

    /** 계약서 스캔 목적지. null이면 스캔 기능이 꺼진다. */
    var contractScanRoute: Any? = null

    /**
     * Keys other than the two listed return null, for example "settings" gives null.
     */
    override fun tabRoot(tabKey: String): Any? = when (tabKey) {
        "pro_members" -> ProMembersTabRoute
        "records" -> RecordsTabRoute
        else -> null
    }

    /**
     * Delegates sign-out cleanup to the preparer that member detail view models also hold.
     */
    override fun onSignedOut() = preparer.clearAll()

    /**
     * For "care.note", memberId is tried first and id is the fallback. If neither is a non-blank
     * string, the action yields null instead of a route.
     */
    override fun assistant(mode: String): FeatureAssistant = ScreensOnlyAssistant(
        buildList {
            // "member" yields only the records screen, "pro" only the members screen, and any
            // other mode an empty list, while both actions stay registered.
            if (mode == "member") add(AssistantScreen("screen-my-records", "내 기록", RecordsTabRoute))
            if (mode == "pro") add(AssistantScreen("screen-members", "회원", ProMembersTabRoute))
        },
        listOf("care.note", "me.records"),
    ) { action, args ->
        when (action) {
            "care.note" -> (text(args, "memberId") ?: text(args, "id"))?.let { AppRoutes.MemberCare(it) }
            "me.records" -> RecordsTabRoute
            else -> null
        }
    }

    /**
     * Only JSON string primitives pass, so numbers, booleans, JsonNull, objects, missing keys and
     * blank strings give null; " 42 " gives "42", the number 42 gives null.
     */
    private fun text(j: JsonObject, key: String): String? =
        (j[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.takeIf { it.isNotEmpty() }

    override fun registerGraph(builder: NavGraphBuilder, navController: NavHostController) {
        fun openMedia(id: String, kind: String) {
            // launchSingleTop keeps a second copy of the same destination from stacking when it is
            // already on top.
            navController.navigate(AppRoutes.MediaViewer(id, kind)) { launchSingleTop = true }
        }

        builder.composable<ProMembersTabRoute> {
            FlexTabRoot("pro_members") {
                val vm = viewModel { MemberListViewModel(api) }
                MemberListScreen(
                    viewModel = vm,
                    onOpenMember = { m -> navController.navigate(AppRoutes.MemberCare(m.id)) { launchSingleTop = true } },
                )
            }
        }

        builder.composable<AppRoutes.MemberCare> {
            val route = it.toRoute<AppRoutes.MemberCare>()
            // The key gives each member its own view model, so detail entries for different
            // members keep separate state.
            val id = "member-${route.memberId}"
            val vm = viewModel(key = id) {
                MemberDetailViewModel(api, media, route.memberId, preparer = preparer)
            }
            // 현재 사용자의 권한에 따라 화면 기능을 켠다.
            val user = server.user.value
            // Copied once so the scan flag and the scan callback agree within this composition.
            val scanRoute = contractScanRoute
            MemberDetailScreen(
                vm = vm,
                onBack = dropUnlessResumed { navController.popBackStack() },
                onMedia = ::openMedia,
                onContracts = { mid -> navController.navigate(AppRoutes.MemberContracts(mid)) { launchSingleTop = true } },
                capabilities = CareCapabilities(
                    canWrite = user?.has("member.write") == true || user?.has("progress.write") == true,
                    canScanContract = user?.has("ai.scan") == true && scanRoute != null,
                    canRelease = user?.has("member.write") == true,
                ),
                onScanContract = scanRoute?.let { r -> { navController.navigate(r) { launchSingleTop = true } } },
            )
        }

        builder.composable<AppRoutes.MemberContracts> {
            val route = it.toRoute<AppRoutes.MemberContracts>()
            val id = "contracts-${route.memberId}"
            // Keyed per member in the same way as the detail screen.
            val vm = viewModel(key = id) { MemberContractsViewModel(api, route.memberId) }
            MemberContractsScreen(
                viewModel = vm,
                onBack = dropUnlessResumed { navController.popBackStack() },
                onOpenPhoto = { mediaId -> openMedia(mediaId, "image") },
            )
        }

        builder.composable<RecordsTabRoute> {
            FlexTabRoot("records") {
                val vm = viewModel { MyRecordsViewModel(api, media) }
                MyRecordsScreen(viewModel = vm, onOpenMedia = ::openMedia)
            }
        }

        // 케어 템플릿 화면.
        builder.composable<TemplatesRoute> {
            val vm = viewModel { TemplatesViewModel(api) }
            TemplatesScreen(
                viewModel = vm,
                onBack = dropUnlessResumed { navController.popBackStack() },
            )
        }
    }
}
