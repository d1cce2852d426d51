/*
 * Assembles the server integration from one base URL and context: a single ServerApi feeds the
 * session manager and the auth and admin repositories, while the client, media client and AI
 * gateway all reuse that session. Construction also starts session restoration on the IO
 * dispatcher in the given scope.
 */
package com.velnerio.app.server

import android.content.Context
import com.velnerio.core.ai.AiGateway
import com.velnerio.core.server.AdminRepository
import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.AuthState
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.ServerApi
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.SessionManager
import com.velnerio.core.server.platform.AndroidDevice
import com.velnerio.core.server.platform.KeystoreTokenVault
import com.velnerio.core.server.platform.androidMediaClient
import com.velnerio.core.server.platform.androidServerApi
import com.velnerio.core.server.platform.androidServerClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 서버 통합을 한 곳에서 조립한다 (앱 컨테이너).
 */
class ServerContainer(
    context: Context,
    val baseUrl: String,
    scope: CoroutineScope,
) {
    /**
     * Shared by session, auth and admin, so all three talk to the same base URL.
     */
    private val api: ServerApi = androidServerApi(baseUrl)

    val session = SessionManager(api, KeystoreTokenVault(context.applicationContext))

    val auth = AuthRepository(api, session, AndroidDevice.info(context.applicationContext))
    val admin = AdminRepository(api, session)
    /**
     * The media client is built on this client, so media requests use the same session.
     */
    val client: ServerClient = androidServerClient(baseUrl, session)
    val media: MediaClient = androidMediaClient(context.applicationContext, client)

    /**
     * AI 요청은 서버 프록시 `{baseUrl}/api/v1/ai/anthropic` 를 거치며, 세션은 `session`을 그대로 쓴다.
     */
    val aiGateway: AiGateway = SessionAiGateway(session, baseUrl.trimEnd('/') + "/api/v1/ai/anthropic")

    /** 초기 세션 복원 전까지는 SignedOut 이 아닌 로딩으로 취급한다. */
    val loading: Boolean get() = session.state.value is AuthState.Loading

    init {
        // Launched rather than awaited, so construction returns while state is still Loading,
        // which AccountDataGuard treats as no signal.
        scope.launch(Dispatchers.IO) { session.load() }
    }
}
