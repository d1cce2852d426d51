/*
 * Holds the result of a confirmation: a finished answer, or failure text.
 */
package com.velnerio.feature.assistant

sealed interface ConfirmOutcome {
    data class Done(val answer: AssistantAnswer) : ConfirmOutcome

    data class Failed(val text: String) : ConfirmOutcome
}
