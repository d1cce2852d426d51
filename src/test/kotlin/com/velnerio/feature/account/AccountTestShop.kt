package com.velnerio.feature.account

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.velnerio.core.ai.createAiService
import com.velnerio.core.server.AdminRepository
import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.InMemoryTokenVault
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.SessionManager
import com.velnerio.core.server.model.DeviceInfo
import com.velnerio.core.server.DefaultServerClient
import com.velnerio.core.server.JdkTestEngine
import com.velnerio.core.server.ServerApi
import io.ktor.client.HttpClient
import com.velnerio.core.ui.theme.FlexTheme
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import stubs.server.ShopServer

/** One signed-in (or not yet) phone against a fresh stand-in shop server. */
internal class AccountTestShop(fresh: Boolean = true) {
    val base: String = ShopServer.start().also { if (fresh) ShopServer.reset() }
    // The JDK's HTTP client (JdkTestEngine): under Robolectric the Android engine's
    // HttpURLConnection cannot send PATCH, which the person and member calls use.
    private val http = HttpClient(JdkTestEngine()) { expectSuccess = false }
    val api = ServerApi(base, http)
    val session = SessionManager(api, InMemoryTokenVault()).also { s -> onMain { s.load() } }
    val auth = AuthRepository(api, session, DeviceInfo(name = "test", platform = "android"))
    val admin = AdminRepository(api, session)
    val client = DefaultServerClient(base, session, http)

    fun feature(hooks: LogoutHooks? = null) = AccountFeature(
        auth, admin, createAiService(ApplicationProvider.getApplicationContext<Application>()), hooks, client,
    )

    fun login(loginId: String, password: String) = onMain {
        check(auth.login(loginId, password) is ServerResult.Ok)
    }

    /** POSTs raw JSON with this phone's session; returns the body. */
    fun post(path: String, json: String): String = onMain {
        (client.request("POST", path, body = json) { it } as ServerResult.Ok).value
    }

    companion object {
        /** Runs [block] off the main thread while the main looper keeps turning. */
        fun <T> onMain(block: suspend () -> T): T {
            val result = CoroutineScope(Dispatchers.Default).async { block() }
            val until = System.currentTimeMillis() + 15_000
            while (!result.isCompleted && System.currentTimeMillis() < until) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            }
            return runBlocking { result.await() }
        }
    }
}

/** Shows [feature]'s graph from [route]. */
internal fun ComposeContentTestRule.showGraph(feature: AccountFeature, route: Any) = setContent {
    FlexTheme {
        val nav = rememberNavController()
        NavHost(nav, startDestination = route) { feature.registerGraph(this, nav) }
    }
}

internal fun ComposeContentTestRule.await(text: String, timeoutMillis: Long = 10_000) =
    runCatching { waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() } }
        .onFailure { throw AssertionError(onRoot().printToString(), it) }

internal fun ComposeContentTestRule.tap(text: String): SemanticsNodeInteraction {
    await(text)
    val node = onNodeWithText(text)
    runCatching { node.performScrollTo() }
    return node.performClick().also { waitForIdle() }
}
