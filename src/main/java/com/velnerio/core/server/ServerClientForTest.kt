package com.velnerio.core.server

import com.velnerio.core.server.model.SessionResponse
import com.velnerio.core.server.model.User
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine

/**
 * 테스트용 [ServerClient] 팩토리. 고정 토큰 세션을 복원한 [SessionManager] 와 주어진 [engine] 위의
 * Ktor 클라이언트로 서버 클라이언트를 만든다. [user] 는 [TestServer.STAFF_PRO_USER] 가 디폴트.
 */
fun serverClientForTest(
    engine: HttpClientEngine,
    user: User = TestServer.STAFF_PRO_USER,
    now: () -> Long = { 1_794_720_000_000L },
): ServerClient {
    val client = HttpClient(engine) {
        // 4xx/5xx 응답에서도 예외를 던지지 않는다.
        expectSuccess = false
    }
    val api = ServerApi(baseUrl = "https://server.test", client = client, now = now)
    val manager = SessionManager(api, InMemoryTokenVault(), now = now).apply {
        // Expiries are relative to now(). Access expires after one day (86,400,000 ms) and refresh
        // after 30 days (2,592,000,000 ms), so tests start with a live session.
        restoreForTest(
            SessionResponse("test-access-1", now() + 86_400_000, "test-refresh-1", now() + 2_592_000_000, user),
        )
    }
    // This reuses the api's HttpClient, so every call goes through the given test engine.
    return DefaultServerClient(baseUrl = "https://server.test", session = manager, http = client)
}
