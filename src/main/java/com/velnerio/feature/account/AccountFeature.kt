/*
 * Picks the top-level screen from the auth repository's state flow and registers the account and
 * admin navigation destinations. Gate maps each auth state to a GateScreen value and crossfades
 * between a loading backdrop, the sign-in flow, a forced password change and the app content.
 * While the user is signed in, it also re-fetches the current user on every resume. registerGraph
 * ties each route type to its screen and gives each screen a back action that pops the back stack
 * only while the entry is resumed. Admin destinations exist only when a server client was
 * supplied, and the AI screens read the signed-in user's AI_MANAGE permission.
 */
package com.velnerio.feature.account

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.dropUnlessResumed
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute

import com.velnerio.core.ai.AiService
import com.velnerio.core.server.AdminRepository
import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.AuthState
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.model.User
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.feature.account.account.WaitingRoute
import com.velnerio.feature.account.account.ForcePasswordRoute
import com.velnerio.feature.account.auth.AuthFlowRoute

import kotlinx.coroutines.launch

/**
 * 계정 기능의 시작점. [Gate] 는 로그인 상태에 따라 화면 자체를 가르고,
 * [registerGraph] 는 계정/관리 화면 라우트를 등록한다.
 *
 * 내부 라우트([MyAccountRoute], [PeopleRoute] 들)는 [registerGraph] 가 등록.
 */
class AccountFeature(
    val auth: AuthRepository,
    private val admin: AdminRepository,
    private val ai: AiService,
    /** 내 계정 화면에 넘기는 로그아웃 훅. */
    private val logoutHooks: LogoutHooks? = null,
    /** 운영 화면들이 쓰는 서버 클라이언트. null=운영 화면 라우트 없음. */
    private val server: ServerClient? = null,
) {
    /**
     * Permission scope strings that are checked with User.has.
     */
    companion object {
        /** AI 관리 권한 스코프 — 카드 상태줄·[AiSettings] 가 같이 쓴다. */
        const val AI_MANAGE = "ai.manage"
        const val PEOPLE_MANAGE = "people.manage"
    }

    /**
     * 로그인 상태에 따른 화면: 로그아웃이면 [AuthFlowRoute](가입/로그인 입구), 비번 변경이 필요하면
     * [ForcePasswordRoute], 로그인되어 있으면 실제 앱([content]).
     */
    @Composable
    fun Gate(content: @Composable () -> Unit) {
        // Collection runs only while the lifecycle is at least STARTED, and every new auth state
        // recomposes Gate.
        val state by auth.state.collectAsStateWithLifecycle()
        // 세션은 스테일할 수 있다 — 앱이 앞으로 올 때마다(ON_RESUME) 서버에 다시 물어 계정 변경을 반영.
        val sc = rememberCoroutineScope()
        // The lambda reads auth.state.value rather than the captured state, so it sees the value
        // current at resume. refreshMe runs in a composition-bound scope and is cancelled if Gate
        // leaves composition.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            if (auth.state.value is AuthState.SignedIn) sc.launch { auth.refreshMe() }
        }
        // Loading goes to a blank screen and SignedOut goes to sign-in. A SignedIn user with
        // mustChangePassword set stays on ForcePassword until a refreshed user arrives with the
        // flag cleared, and only then reaches App.
        val screen = when (val s = state) {
            AuthState.Loading -> GateScreen.Loading
            is AuthState.SignedOut -> GateScreen.SignIn
            is AuthState.SignedIn -> when {
                s.user.mustChangePassword -> GateScreen.ForcePassword
                else -> GateScreen.App
            }
        }
        // 화면 경계는 crossfade 로 부드럽게.
        Crossfade(
            targetState = screen,
            animationSpec = androidx.compose.animation.core.tween(220),
            label = "accountGate",
        ) { s ->
            when (s) {
                // Plain grey backdrop while the session is still being resolved.
                GateScreen.Loading -> Box(Modifier.fillMaxSize().background(FlexColors.grey100))
                // The reason comes from the outer state, not the crossfade key. While an outgoing
                // SignIn frame is still fading, state may no longer be SignedOut, so the safe cast
                // yields a null reason instead of throwing.
                GateScreen.SignIn -> AuthFlowRoute(auth, (state as? AuthState.SignedOut)?.reason, "auth-flow")
                GateScreen.ForcePassword -> ForcePasswordRoute(auth, "force-password")
                // 사용자별 키.
                GateScreen.Waiting -> {
                    val user = (state as? AuthState.SignedIn)?.user
                    if (user != null) WaitingRoute(auth, user, viewModelKey = "waiting-${user.id}")
                }
                // The app content is composed only in this branch, so no app screen exists before
                // sign-in completes.
                GateScreen.App -> content()
            }
        }
    }

    /** [Gate] 가 보여 줄 화면. */
    private enum class GateScreen { Loading, SignIn, ForcePassword, Waiting, App }

    /**
     * 계정/관리 화면 라우트를 [builder] 에 등록한다. 운영 화면들은 [server] 가 있을 때만 등록된다.
     */
    fun registerGraph(builder: NavGraphBuilder, navController: NavHostController) {
        // Every back action is wrapped in dropUnlessResumed, so a second tap during the exit
        // transition is ignored rather than popping an extra entry.
        builder.composable<MyAccountRoute> {
            com.velnerio.feature.account.account.MyAccountRoute(auth, logoutHooks, dropUnlessResumed { navController.popBackStack() })
        }
        // launchSingleTop keeps repeated taps on the same person from stacking duplicate
        // PersonRoute entries.
        builder.composable<PeopleRoute> {
            com.velnerio.feature.account.people.PeopleRoute(
                admin = admin,
                onBack = dropUnlessResumed { navController.popBackStack() },
                onOpenPerson = { id -> navController.navigate(PersonRoute(id)) { launchSingleTop = true } },
            )
        }
        // toRoute rebuilds the typed route, userId included, from the back-stack entry's
        // arguments.
        builder.composable<PersonRoute> { entry ->
            val route = entry.toRoute<PersonRoute>()
            // 보고 있는 사람이 본인인지.
            val isSelf = auth.session.currentUser?.id == route.userId
            com.velnerio.feature.account.people.PersonRoute(
                admin = admin,
                userId = route.userId,
                isMe = isSelf,
                onBack = dropUnlessResumed { navController.popBackStack() },
                server = server,
            )
        }
        // 운영 화면 — server 가 있을 때만.
        if (server != null) {
            // Inside this block, server is smart-cast to non-null and captured by each destination
            // lambda.
            builder.composable<LinkReviewsRoute> {
                com.velnerio.feature.account.admin.LinkReviewsRoute(server, dropUnlessResumed { navController.popBackStack() })
            }
            builder.composable<TrashRoute> {
                // 삭제 버튼은 사용자의 권한에 따라 보인다.
                val user = server.user.value
                com.velnerio.feature.account.admin.TrashPage(
                    server = server,
                    canInventory = user?.has("inventory.delete") == true,
                    canContracts = user?.has("contract.delete") == true,
                    onBack = dropUnlessResumed { navController.popBackStack() },
                )
            }
            builder.composable<BackupsRoute> {
                com.velnerio.feature.account.admin.BackupsPage(server, dropUnlessResumed { navController.popBackStack() })
            }
            builder.composable<AccessLogRoute> {
                com.velnerio.feature.account.admin.AccessLogRoute(server, dropUnlessResumed { navController.popBackStack() })
            }
        }
        // AI 설정 화면.
        builder.composable<ServerAiRoute> {
            // The same AI settings screen that callers can compose directly, reached through
            // navigation with the standard guarded back action.
            AiSettings(dropUnlessResumed { navController.popBackStack() })
        }
    }

    /** AI 설정 화면 — [AI_MANAGE] 권한이 있으면 관리까지 할 수 있다. */
    @Composable
    fun AiSettings(onBack: () -> Unit) {
        // Management rights are decided here from the signed-in user, and Loading or SignedOut
        // states give false.
        com.velnerio.feature.account.ai.ServerAiRoute(
            auth = auth, admin = admin, ai = ai,
            isAdmin = signedInUser()?.has(AI_MANAGE) == true,
            onBack = onBack,
            server = server,
        )
    }

    /** AI 카드 상태줄 — [AI_MANAGE] 권한에 따라 문구가 다르다. */
    @Composable
    fun aiCardStatus(): String =
        if (signedInUser()?.has(AI_MANAGE) == true)
            "공용 키·한도·사용 금액을 관리해요"
        else
            "관리자가 넣은 공용 키를 써요"

    /**
     * Returns the user only for SignedIn, otherwise null. Because it collects state, any
     * composable that calls it recomposes when the auth state changes.
     */
    @Composable
    private fun signedInUser(): User? =
        (auth.state.collectAsStateWithLifecycle().value as? AuthState.SignedIn)?.user
}
