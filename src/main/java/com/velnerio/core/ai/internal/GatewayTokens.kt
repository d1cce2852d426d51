package com.velnerio.core.ai.internal

import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.AiGateway
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.ServerAiReason
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Gateway 세션 토큰 사용 + 401 후 1회 회수·재시도.
 *
 *  - code `unauthorized` → [AiGateway.refreshedAccessToken] 으로 재발급 후 1회 재시도.
 *  - code `session_revoked` → [AiGateway.sessionEnded] 로 터미널 전이, 재시도 없이 전파.
 */
internal class GatewayTokens(private val gateway: AiGateway) {

    private companion object {
        /** refresh 로 토큰 재발급 후 1회 재시도해야 하는 계열. */
        const val UNAUTHORIZED = "unauthorized"

        /** 이 세션을 다시 쓸 수 없는 터미널 계열. */
        const val SESSION_REVOKED = "session_revoked"

        /** 네트워크 실패 문구. */
        const val OFFLINE = "서버에 연결하지 못했어요."
    }

    /**
     * [block] 을 현재 세션 토큰으로 실행한다. 실패 시 code 에 따라:
     *  - [UNAUTHORIZED] → [AiGateway.refreshedAccessToken] 으로 재발급 후 **1회 재시도** (그래도 실패면 전파).
     *  - [SESSION_REVOKED] → [AiGateway.sessionEnded] 로 터미널 전이. 재시도 없이 전파.
     *  - 그 외 → 그대로 전파.
     *
     * 토큰 부재는 [AiFailure]([ServerAiReason.SESSION_ENDED])로 승격한다.
     */
    suspend fun <T> withToken(block: suspend (String) -> T): T {
        // The token is fetched outside the try, so its failures propagate directly and never enter
        // the refresh path.
        val token = current()
        try {
            return block(token)
        } catch (e: Throwable) {
            // Cancellation is rethrown untouched so it is never classified or answered with a
            // refresh.
            if (e is CancellationException) throw e
            when (ClaudeApi.flexCodeOf(e)) {
                UNAUTHORIZED -> {
                    val newToken = try {
                        // The refresh gets the token that just failed. A null result means no
                        // session, reported as SESSION_ENDED.
                        gateway.refreshedAccessToken(token)
                    } catch (io: IOException) {
                        // 재발급 자체의 네트워크 실패.
                        throw AiFailure(
                            AiError.Network(AiProvider.CLAUDE, OFFLINE),
                        )
                    } ?: throw AiFailure(AiError.ServerRefused(ServerAiReason.SESSION_ENDED))
                    try {
                        // There is exactly one retry. A second `unauthorized` propagates without
                        // another refresh.
                        return block(newToken) // 1회 재시도
                    } catch (retry: Throwable) {
                        if (retry is CancellationException) throw retry
                        // 재시도서 또 session_revoked 면 터미널로 닫고 전파(되풀이 금지). 다른 에러는 그대로 전파.
                        if (ClaudeApi.flexCodeOf(retry) == SESSION_REVOKED) gateway.sessionEnded()
                        throw retry
                    }
                }
                SESSION_REVOKED -> {
                    // The session is ended before rethrowing, so the caller already sees the
                    // terminal state.
                    gateway.sessionEnded()
                    throw e
                }
                else -> throw e
            }
        }
    }

    /**
     * 현재 토큰. 네트워크 실패는 [AiError.Network], 부재는 [AiFailure]([ServerAiReason.SESSION_ENDED])로 승격.
     */
    private suspend fun current(): String {
        val token = try {
            gateway.accessToken()
        } catch (io: IOException) {
            throw AiFailure(
                AiError.Network(AiProvider.CLAUDE, OFFLINE),
            )
        }
        // A blank token is treated the same as a missing one.
        return token
            ?.takeIf { it.isNotBlank() }
            ?: throw AiFailure(AiError.ServerRefused(ServerAiReason.SESSION_ENDED))
    }
}
