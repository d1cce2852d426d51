package com.velnerio.core.server

import com.velnerio.core.server.model.DeviceInfo
import com.velnerio.core.server.platform.androidServerClient
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.velnerio.core.server.platform.androidMediaClient
import io.ktor.client.HttpClient
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ShopServer

/** The server client (ServerApi, SessionManager, AuthRepository, DefaultServerClient) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ServerClientTest {

    private lateinit var base: String
    private lateinit var api: ServerApi
    private lateinit var session: SessionManager
    private lateinit var auth: AuthRepository

    @Before
    fun setUp() = runBlocking {
        base = ShopServer.start()
        ShopServer.reset()
        ShopServer.addUser("staff01", "pass-word-1", "김직원", listOf("member", "staff"))
        // The server calls go through the JDK's HTTP client (see JdkTestEngine); the client below uses the app's own.
        api = ServerApi(base, HttpClient(JdkTestEngine()) { expectSuccess = false })
        session = SessionManager(api, InMemoryTokenVault())
        session.load()
        auth = AuthRepository(api, session, DeviceInfo(name = "test phone", platform = "android"))
    }

    @After
    fun tearDown() {
        ShopServer.accessTtlMillis = 15 * 60_000L
    }

    @Test
    fun tokenCloseToExpiryIsRotatedBeforeUse() = runBlocking {
        ShopServer.accessTtlMillis = 30_000
        val login = api.login("staff01", "pass-word-1", DeviceInfo(name = "test phone", platform = "android"))
        session.start(login)

        val token = (session.accessToken() as ServerResult.Ok).value
        assertNotEquals(login.accessToken, token)
        assertTrue(auth.refreshMe() is ServerResult.Ok)
    }

    @Test
    fun rejectedTokenIsRefreshedAndTheCallRetried() = runBlocking {
        assertTrue(auth.login("staff01", "pass-word-1") is ServerResult.Ok)
        ShopServer.expireAccessTokens()

        val client = androidServerClient(base, session)
        val me = client.request("GET", "/me") { it }
        assertTrue(me.toString(), me is ServerResult.Ok && "staff01" in me.value)
        assertTrue(session.state.value is AuthState.SignedIn)
    }

    @Test
    fun revokedSessionSignsOut() = runBlocking {
        assertTrue(auth.login("staff01", "pass-word-1") is ServerResult.Ok)
        ShopServer.revokeSessions("staff01")

        val result = auth.myAi()
        assertEquals(ServerErrorCode.SESSION_REVOKED, (result as ServerResult.Err).error.code)
        assertEquals(AuthState.SignedOut(SignOutReason.ENDED), session.state.value)
    }

    @Test
    fun temporaryPasswordGatesEverythingButThePasswordChange() = runBlocking {
        ShopServer.addUser("boss02", "pass-word-3", "박사장", listOf("member", "admin"))
        assertTrue(auth.login("boss02", "pass-word-3") is ServerResult.Ok)
        val admin = AdminRepository(api, session)
        val staffId = (admin.users() as ServerResult.Ok).value.first { it.loginId == "staff01" }.id
        val temp = (admin.tempPassword(staffId) as ServerResult.Ok).value
        auth.logout()
        assertTrue((auth.login("staff01", temp) as ServerResult.Ok).value.mustChangePassword)

        val refused = auth.myAi()
        assertEquals("password_change_required", (refused as ServerResult.Err).error.reason)
        assertTrue(auth.changePassword(null, "new-pass-word-4") is ServerResult.Ok)
        assertTrue(auth.myAi() is ServerResult.Ok)
    }

    @Test
    fun mediaUploadsEachVariantAndDownloadsAgain() = runBlocking {
        assertTrue(auth.login("staff01", "pass-word-1") is ServerResult.Ok)
        val app = ApplicationProvider.getApplicationContext<Application>()
        val media = androidMediaClient(app, androidServerClient(base, session))
        val original = File(app.cacheDir, "chat-photo.jpg").apply { writeBytes(ByteArray(70_000) { (it % 251).toByte() }) }
        val thumb = File(app.cacheDir, "chat-thumb.jpg").apply { writeBytes(ByteArray(900) { 7 }) }

        val info = media.upload(MediaSpec("m-1", MediaKind.IMAGE, "chat", "image/jpeg"), original, thumb = thumb)
        assertTrue(info.toString(), info is ServerResult.Ok && info.value.hasOriginal && info.value.hasThumb)
        media.clearCache()
        val fetched = media.file("m-1", "original")
        assertTrue(fetched is ServerResult.Ok && fetched.value.readBytes().contentEquals(original.readBytes()))
        // No file handle stays open on the downloaded file.
        val openFiles = File("/proc/self/fd").listFiles().orEmpty().mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull() }
        assertTrue("a handle stays open on the download", (fetched as ServerResult.Ok).value.canonicalPath !in openFiles)
    }

    @Test
    fun errorBodiesAreRead() {
        val nested = ServerApi.errorOf(429, """{"error":{"code":"too_many_attempts","message":"잠시 후","reason":"login_locked"}}""", "30")
        assertEquals(ServerError(ServerErrorCode.TOO_MANY_ATTEMPTS, "잠시 후", 429, 30, "login_locked"), nested)
        val flat = ServerApi.errorOf(409, """{"code":"conflict","message":"다른 사람이 먼저 고쳤어요."}""", null)
        assertTrue(flat.isVersionConflict)
        val bare = ServerApi.errorOf(502, "<html>bad gateway</html>", null)
        assertEquals(ServerErrorCode.INTERNAL, bare.code)
        assertEquals(ServerMessages.fallback(ServerErrorCode.INTERNAL), bare.message)
    }
}
