package com.velnerio.core.server

import com.velnerio.core.server.model.SessionResponse
import com.velnerio.core.server.model.User
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns the signed-in tokens, survives process death via [vault], and refresh-token rotation.
 *
 * Source of truth: the readable [session] field, mutated *only* inside [writeMutex]. Refreshes
 * are single-flight ([refreshMutex]); a refresh that finds the session already rotated (by another
 * request refreshing concurrently) reuses it instead of spending the fresh token again.
 */
class SessionManager(
    private val api: ServerApi,
    private val vault: TokenVault,
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /** True after secure persistence failed; cleared by the next successful write or sign-out. */
    private val _storageProblem = MutableStateFlow(false)
    val storageProblem: StateFlow<Boolean> = _storageProblem.asStateFlow()

    @Volatile
    private var session: SessionResponse? = null

    /**
     * Increments on every sign-in and sign-out. A request captures it when it starts, so a
     * revocation it reports only ends the session it started on.
     */
    @Volatile
    private var generation = 0L

    // Lock order is refreshMutex, then writeMutex (and loadMutex, then writeMutex); writeMutex is
    // never held while waiting for refreshMutex. Mutex is not re-entrant, so anything already
    // inside writeMutex must call endLocked, not end.
    private val refreshMutex = Mutex()
    private val writeMutex = Mutex()
    private val loadMutex = Mutex()

    private val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user.asStateFlow()

    val currentUser: User? get() = session?.user

    /** Test hook: installs [restored] as the live session without touching the vault. */
    internal fun restoreForTest(restored: SessionResponse) {
        // Bypasses writeMutex and does not bump generation.
        session = restored
        publish(AuthState.SignedIn(restored.user))
    }

    /** Restore persisted identity at app start. */
    suspend fun load() = loadMutex.withLock {
        // Re-entrant load must not roll back a sign-in that already completed.
        if (_state.value !is AuthState.Loading) return@withLock
        // Transient keystore failures retry with a short backoff; persistent failure lands signed-out.
        var raw: String? = null
        var sawUnavailable = false
        for (attempt in 0 until VAULT_READ_ATTEMPTS) {
            try {
                raw = vault.read()
                sawUnavailable = false
                break
            } catch (cancelled: CancellationException) {
                // Rethrown so cancellation is not mistaken for a non-retryable read failure.
                throw cancelled
            } catch (unavailable: TokenVaultUnavailableException) {
                sawUnavailable = true
                // Linear backoff: 150 ms after the first failure, 300 ms after the second, none
                // after the third, so at most 450 ms in all.
                if (attempt < VAULT_READ_ATTEMPTS - 1) delay((attempt + 1) * VAULT_RETRY_DELAY_MILLIS)
            } catch (_: Exception) {
                // Non-retryable read failure: continue as a fresh install.
                raw = null
                break
            }
        }
        val stored = raw?.let { decodeStored(it) }
        writeMutex.withLock {
            if (stored != null) {
                session = stored.session
                // Restore the skew measured before the restart, unless a fresh measurement already set it.
                if (api.clockOffsetMillis == 0L) api.clockOffsetMillis = stored.clockOffsetMillis
                publish(AuthState.SignedIn(stored.session.user))
            } else {
                session = null
                // Transient outage: keep the blob (still signed-out this launch) rather than destroy
                // potentially-valid tokens over a keystore failure.
                if (raw != null && !sawUnavailable) clearVault()
                publish(AuthState.SignedOut(null))
            }
        }
    }

    /**
     * Begin (or replace) a signed-in session. With [endPrevious], a replaced session's refresh token
     * is revoked on the server (best-effort).
     *
     * The commit runs non-cancellable, so the session is persisted and published together.
     */
    suspend fun start(newSession: SessionResponse, endPrevious: Boolean = false) {
        // NonCancellable also covers waiting for writeMutex, so once start is called the persist
        // and publish always both happen.
        val previous = withContext(NonCancellable) {
            writeMutex.withLock {
                val priorSession = session
                // Bumping here makes failed() calls that captured an older generation skip
                // endIfGeneration, so a late revocation cannot sign this new session out.
                generation++ // a sign-in supersedes the generation of any in-flight request
                session = newSession
                persist(newSession)
                publish(AuthState.SignedIn(newSession.user))
                priorSession
            }
        }
        // When the refresh token is unchanged, revoking it would end the session just installed.
        if (endPrevious && previous != null && previous.refreshToken != newSession.refreshToken) {
            // Best-effort: a failed revocation must not undo the new sign-in.
            try { api.logout(previous.refreshToken) } catch (_: ServerException) { /* best-effort */ }
        }
    }

    /**
     * Replace the cached user without rotating tokens (e.g. after a self-service PATCH).
     * Writes and re-persists under [writeMutex], so [end] cannot interleave and a late persist
     * cannot resurrect tokens a sign-out just destroyed.
     */
    suspend fun updateUser(user: User) {
        writeMutex.withLock {
            val current = session ?: return@withLock
            // A user for a different account is ignored rather than grafted onto this session's
            // tokens.
            if (current.user.id != user.id) return@withLock
            val updated = current.copy(user = user)
            session = updated
            persist(updated)
            publish(AuthState.SignedIn(updated.user))
        }
    }

    /**
     * A valid access token, refreshing first when it is within [REFRESH_MARGIN_MILLIS] of expiry.
     *
     *  - [ServerResult.Ok]: a token exists.
     *  - [ServerResult.Err]: not signed in, or the refresh failed.
     *
     * Inside the margin (not yet expired) a refresh failure other than a revocation degrades to the
     * current access token.
     */
    suspend fun accessToken(): ServerResult<String> {
        val current = session ?: return ServerResult.Err(notSignedIn())
        // This check is done without a lock; refresh() checks again under refreshMutex before
        // spending anything.
        return if (needsRefresh(current)) refresh(rejected = null) else ServerResult.Ok(current.accessToken)
    }

    /**
     * Self-heal after [rejected] was refused by the server (clock skew can exceed the margin).
     * Same contract as [accessToken]; a success means the caller should retry once.
     */
    suspend fun refreshAfterRejection(rejected: String): ServerResult<String> = refresh(rejected)

    /**
     * Run [call] with a live token, retrying exactly once through a refresh when the server rejects
     * the token as unauthorized. Other server failures are returned as they are.
     * Refused while the signed-in user must still change their password.
     */
    suspend fun <T> authorized(call: suspend (accessToken: String) -> T): ServerResult<T> =
        authorized(allowWhenPasswordChangeRequired = false, call = call)

    internal suspend fun <T> authorized(
        allowWhenPasswordChangeRequired: Boolean,
        call: suspend (accessToken: String) -> T,
    ): ServerResult<T> {
        // Read without a lock, so a flag set concurrently may only take effect on the next call.
        if (!allowWhenPasswordChangeRequired && session?.user?.mustChangePassword == true) {
            return ServerResult.Err(passwordChangeRequired())
        }
        // Captured before the call so a revocation only ends the session this request started on.
        val gen = generation
        // An Err here has already been handled inside refreshFailed, so it skips failed().
        val token = when (val fresh = accessToken()) {
            is ServerResult.Ok -> fresh.value
            is ServerResult.Err -> return ServerResult.Err(fresh.error)
        }
        try {
            return ServerResult.Ok(call(token))
        } catch (error: ServerException) {
            // Only ServerException is caught; any other exception from call propagates to the
            // caller.
            if (error.error.code != ServerErrorCode.UNAUTHORIZED) return failed(error.error, gen)
        }
        return retryOnce(rejected = token, startedGeneration = gen, call = call)
    }

    /** Error returned by [authorized] while the signed-in user must still change their password. */
    private fun passwordChangeRequired() = ServerError(
        ServerErrorCode.FORBIDDEN,
        "\uba3c\uc800 \uc0c8 \ube44\ubc00\ubc88\ud638\ub97c \ub9cc\ub4e4\uc5b4 \uc8fc\uc138\uc694.",
        403,
        reason = "password_change_required",
    )

    private suspend fun <T> failed(error: ServerError, startedGeneration: Long): ServerResult<T> {
        if (error.code == ServerErrorCode.SESSION_REVOKED) {
            // Only end the session the request started on; a newer sign-in wins.
            endIfGeneration(startedGeneration, SignOutReason.ENDED)
        } else if (error.reason == "password_change_required") {
            // The flag is persisted, so later authorized() calls are refused until a session
            // without it is installed.
            requirePasswordChange()
        }
        return ServerResult.Err(error)
    }

    /**
     * Marks the signed-in user as having to change their password, persists and publishes it.
     * Idempotent: does nothing when there is no session or the flag is already set.
     */
    suspend fun requirePasswordChange() {
        writeMutex.withLock {
            val currentSession = session ?: return@withLock
            if (currentSession.user.mustChangePassword) return@withLock
            val updated = currentSession.copy(
                user = currentSession.user.copy(mustChangePassword = true),
            )
            session = updated
            persist(updated)
            publish(AuthState.SignedIn(updated.user))
        }
    }

    private suspend fun <T> retryOnce(
        rejected: String,
        startedGeneration: Long,
        call: suspend (accessToken: String) -> T,
    ): ServerResult<T> {
        val retried = when (val fresh = refreshAfterRejection(rejected)) {
            is ServerResult.Ok -> fresh.value
            is ServerResult.Err -> return ServerResult.Err(fresh.error)
        }
        return try {
            ServerResult.Ok(call(retried))
        } catch (error: ServerException) {
            // A second UNAUTHORIZED is not retried again, and failed() does not end the session
            // for it.
            failed(error.error, startedGeneration)
        }
    }

    /** User-initiated sign-out: ends the local session, then revokes it on the server (best-effort). */
    suspend fun logout() {
        // Captured first because end() nulls the session.
        val token = session?.refreshToken
        end(SignOutReason.LOGGED_OUT)
        // Revoke with the captured refresh token via the api directly: after end() there is no
        // session left for authorized() to use.
        if (token != null) {
            try {
                api.logout(token)
            } catch (_: ServerException) {
                // Best-effort only: local sign-out already happened.
            }
        }
    }

    /** Sign out locally with [reason], clearing the session and the vault. */
    suspend fun end(reason: SignOutReason) = writeMutex.withLock { endLocked(reason) }

    /**
     * Clear local state only while [startedGeneration] is still current — i.e. no sign-out and no
     * new sign-in happened since the caller captured it. Skipping it when state moved on keeps an
     * in-flight request from destroying a session established after it began.
     */
    private suspend fun endIfGeneration(startedGeneration: Long, reason: SignOutReason) =
        writeMutex.withLock {
            if (generation != startedGeneration) return@withLock // superseded: someone else owns the state
            endLocked(reason)
        }

    private suspend fun endLocked(reason: SignOutReason) {
        // Bumped even when there was no session, so every request that started before this point
        // loses its right to end state.
        generation++
        val hadSession = session != null
        session = null
        clearVault()
        _storageProblem.value = false
        // A repeated end must not re-publish SignedOut over SignedOut, which would read as a fresh
        // transition.
        if (hadSession || _state.value !is AuthState.SignedOut) {
            publish(AuthState.SignedOut(reason = if (hadSession) reason else null))
        }
    }

    // Callers that queue here see the session the first caller rotated instead of rotating again.
    private suspend fun refresh(rejected: String?): ServerResult<String> = refreshMutex.withLock {
        val current = session ?: return@withLock ServerResult.Err(notSignedIn())
        if (rejected != null) {
            // Another request already refreshed while we waited: hand back its rotated token
            // (without spending the fresh refresh token again) to avoid the rotation race.
            if (current.accessToken != rejected) return@withLock ServerResult.Ok(current.accessToken)
        } else if (!needsRefresh(current)) {
            return@withLock ServerResult.Ok(current.accessToken)
        }
        // Rotation must commit as a unit once started: a cancellation between spending the refresh
        // token and persisting the fresh pair would lose the new tokens.
        withContext(NonCancellable) { rotate(current, rejected) }
    }

    /**
     * One rotation pass: spend the refresh token, then persist the fresh pair under writeMutex,
     * unless the session changed while the refresh was in flight.
     */
    private suspend fun rotate(current: SessionResponse, rejected: String?): ServerResult<String> {
        // The network call holds refreshMutex but not writeMutex, so a sign-out or sign-in is not
        // blocked while it is in flight.
        val fresh = try {
            api.refresh(current.refreshToken)
        } catch (error: ServerException) {
            return refreshFailed(error.error, current, rejected)
        }
        // If a logout, revocation or re-login happened while refresh() was awaiting, our refresh
        // token is no longer the active session and the fresh pair must NOT be saved.
        return writeMutex.withLock {
            val live = session
            // The server has already spent current.refreshToken, so when the session moved on the
            // fresh pair is dropped, and the caller gets NOT_SIGNED_IN even if a newer session is
            // now live.
            if (live == null || live.refreshToken != current.refreshToken) {
                return@withLock ServerResult.Err(notSignedIn())
            }
            session = fresh
            persist(fresh)
            publish(AuthState.SignedIn(fresh.user))
            ServerResult.Ok(fresh.accessToken)
        }
    }

    private suspend fun refreshFailed(
        error: ServerError,
        current: SessionResponse,
        rejected: String?,
    ): ServerResult<String> {
        if (error.code != ServerErrorCode.SESSION_REVOKED) {
            // A refresh failure other than a revocation does not end the session.
            return if (rejected == null && !accessExpired(current)) {
                ServerResult.Ok(current.accessToken) // not rejected and not yet expired: degrade
            } else {
                ServerResult.Err(error)
            }
        }
        // Revoked: if the failed refresh token is still the active local session, sign out with
        // the matching reason (Expired vs Ended).
        writeMutex.withLock {
            val live = session
            if (live != null && live.refreshToken == current.refreshToken) {
                // The reason is EXPIRED only when the refresh token's own expiry has passed by
                // serverNow. Any other revocation is ENDED.
                endLocked(if (refreshExpired(current)) SignOutReason.EXPIRED else SignOutReason.ENDED)
            }
        }
        return ServerResult.Err(error)
    }

    /** The clock every expiry decision uses: the local clock corrected by the server clock offset. */
    private fun serverNow(): Long = now() + api.clockOffsetMillis

    // A non-positive accessExpiresAt means no known expiry, so it never refreshes early. With the
    // 60 s margin, expiry at serverNow + 59 s refreshes and serverNow + 61 s does not.
    private fun needsRefresh(s: SessionResponse): Boolean =
        s.accessExpiresAt > 0 && s.accessExpiresAt - serverNow() <= REFRESH_MARGIN_MILLIS

    // A non-positive expiry never counts as expired, which matches needsRefresh.
    private fun accessExpired(s: SessionResponse): Boolean =
        serverNow() >= s.accessExpiresAt && s.accessExpiresAt > 0

    private fun refreshExpired(s: SessionResponse): Boolean =
        serverNow() >= s.refreshExpiresAt && s.refreshExpiresAt > 0

    /** Falls back to a bare [SessionResponse] blob, restored with a clock offset of 0. */
    private fun decodeStored(raw: String): StoredSession? =
        runCatching { ServerJson.decodeFromString(StoredSession.serializer(), raw) }.getOrNull()
            ?: runCatching { StoredSession(ServerJson.decodeFromString(SessionResponse.serializer(), raw)) }.getOrNull()

    private suspend fun persist(value: SessionResponse) {
        // The clock offset is stored as it is at write time, so load can restore it after a
        // restart.
        val raw = ServerJson.encodeToString(
            StoredSession.serializer(),
            StoredSession(value, clockOffsetMillis = api.clockOffsetMillis),
        )
        // Two attempts back to back, with no delay between them.
        repeat(VAULT_WRITE_ATTEMPTS) {
            try {
                vault.write(raw)
                _storageProblem.value = false
                return
            } catch (cancelled: CancellationException) {
                // A cancelled write must not report a storage problem.
                throw cancelled
            } catch (_: Exception) {
                // Keep the in-memory session; one retry, then surface the storage problem.
            }
        }
        // Both writes failed: clearing stops an older blob with already-spent tokens from being
        // restored next launch. The in-memory session is kept.
        clearVault()
        _storageProblem.value = true
    }

    private suspend fun clearVault() {
        try {
            vault.clear()
        } catch (cancelled: CancellationException) {
            // Cancellation still propagates.
            throw cancelled
        } catch (_: Exception) {
            // Clearing is best-effort.
        }
    }

    private fun notSignedIn() = ServerError(code = ServerErrorCode.NOT_SIGNED_IN, message = ServerMessages.fallback(ServerErrorCode.NOT_SIGNED_IN))

    // _user is set before _state, so a collector that sees SignedIn on state already finds the
    // matching user.
    private fun publish(authState: AuthState) {
        _user.value = (authState as? AuthState.SignedIn)?.user
        _state.value = authState
    }

    companion object {
        const val REFRESH_MARGIN_MILLIS = 60_000L
        private const val VAULT_WRITE_ATTEMPTS = 2
        private const val VAULT_READ_ATTEMPTS = 3
        private const val VAULT_RETRY_DELAY_MILLIS = 150L
    }
}
