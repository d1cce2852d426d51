package com.velnerio.app.server

import com.velnerio.core.ai.AiGateway
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.SessionManager
import com.velnerio.core.server.SignOutReason
import java.io.IOException

/**
 * The Assistant's connection to our server. It hands out bearer tokens from the session and
 * asks the session for a fresh one when a token is rejected.
 */
class SessionAiGateway(
    private val session: SessionManager,
    override val baseUrl: String,
) : AiGateway {

    /**
     * Null only when the failure ends the session; any other failure throws, so callers never
     * mistake a passing error for a sign-out.
     */
    override suspend fun accessToken(): String? = session.accessToken().tokenOrNull()

    /**
     * Same rule as accessToken: null means the session ended, other failures throw IOException.
     */
    override suspend fun refreshedAccessToken(rejected: String): String? =
        session.refreshAfterRejection(rejected).tokenOrNull()

    /** Ends the session with [SignOutReason.ENDED]. */
    override suspend fun sessionEnded() {
        session.end(SignOutReason.ENDED)
    }

    /** A failure that ends the session yields no token; any other failure is thrown as an [IOException]. */
    private fun ServerResult<String>.tokenOrNull(): String? = when (this) {
        is ServerResult.Ok -> this.value
        is ServerResult.Err -> if (error.endsSession) null else throw IOException(error.message)
    }
}
