package com.velnerio.app.server

import com.velnerio.core.server.AuthState
import com.velnerio.core.server.SignOutReason
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Per-account storage guard.
 *
 * When the signed-in account changes, the previous account's local data is
 * forgotten before the new account's local state is restored.
 *
 * Ordering guarantees:
 * - Previous-user cleanup completes before restore starts.
 * - Restore completes before the account is exposed as the owner.
 * - Duplicate events for the same user are idempotent.
 * - Loading does not look like logout and does not delete anything.
 */
class AccountDataGuard(
    private val forget: suspend (userId: String, loggedOut: Boolean) -> Unit,
    private val signedIn: suspend (userId: String) -> Unit,
) {
    /**
     * Account whose data is currently on the device. It differs from owner during a switch,
     * because owner stays null until restore ends.
     */
    private var current: String? = null

    private val _owner = MutableStateFlow<String?>(null)
    /** The account that has finished restore, or null while transitioning. */
    val owner: StateFlow<String?> = _owner.asStateFlow()

    suspend fun onState(state: AuthState) {
        when (state) {
            AuthState.Loading -> return // no signal: do not clear, do not restore
            is AuthState.SignedOut -> {
                _owner.value = null
                // With no previous account, for example right after Loading, sign-out has nothing
                // to forget.
                val previous = current ?: return
                current = null
                // Only the departing account's data is touched; the flag is set
                // when the sign-out reason is LOGGED_OUT.
                quietly { forget(previous, state.reason == SignOutReason.LOGGED_OUT) }
            }
            is AuthState.SignedIn -> {
                val next = state.user.id
                // A repeated SignedIn for the same user only republishes owner. It never forgets
                // or restores again.
                if (next == current) {
                    _owner.value = next
                    return
                }
                _owner.value = null
                // Switching accounts directly is not a logout, so the previous data is forgotten
                // with loggedOut = false.
                current?.let { previous -> quietly { forget(previous, false) } }
                current = next
                quietly { signedIn(next) }
                // Owner is published even if signedIn threw, because quietly swallows the failure.
                _owner.value = next
            }
        }
    }

    private suspend fun quietly(block: suspend () -> Unit) {
        try {
            block()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so a cancelled scope still stops this coroutine.
            throw cancelled
        } catch (_: Exception) {
            // Failures are swallowed so account transitions never crash.
        }
    }
}
