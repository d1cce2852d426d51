package com.velnerio.feature.assistant

/**
 * An action the assistant proposed and is waiting on the user to confirm,
 * identified by [token].
 */
data class AssistantConfirm(
    val token: String,
    val title: String,
    val body: String,
    val confirmLabel: String,
    val expiresAtMillis: Long = 0L,
    /** Whether confirming changes state in a way that warrants a warning. */
    val destructive: Boolean = true
) {
    // Leaves the token out of the string form.
    override fun toString() = "AssistantConfirm(title=$title, body=$body, confirmLabel=$confirmLabel)"
}
