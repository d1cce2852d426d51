package com.velnerio.feature.assistant

/**
 * Where the Assistant pane is in the flow, as the UI draws it.
 *
 * Phases: nothing asked yet ([Closed]), listening ([Listening]), the capture held for correction
 * before it is sent ([Typing]), the model working ([Thinking]), an [Answer], or a failure ([Error]).
 */
sealed interface AssistantPhase {
    /** Nothing has been asked yet. */
    data object Closed : AssistantPhase

    /** Listening is active and the transcript is streaming into the bar. */
    data class Listening(
        /** Live, unfinished transcript to show in the bar. Empty until something is heard. */
        val partial: String = "",
        /** Mic level. */
        val level: Float = 0f,
        /** Listening is waiting on a permission. */
        val waitingForPermission: Boolean = false,
    ) : AssistantPhase

    /** A captured question held for correction before it is sent. */
    data class Typing(
        /** The captured question, editable. */
        val draft: String = "",
    ) : AssistantPhase

    /** The model is working on [question]. */
    data class Thinking(
        val question: String,
        /** What to show while the model is working. */
        val step: String,
        /** A content screen is under the frost, so the bar should relax to its legible state. */
        val onScreen: Boolean = false,
    ) : AssistantPhase

    /** A resolved answer, and what has happened around it. */
    data class Answer(
        val answer: AssistantAnswer,
        /** The requested screen actually opened. */
        val screenOpened: Boolean = false,
        val openedRef: String? = null,
        /** A content screen is visible under the frost. */
        val onScreen: Boolean = false,
        /** The answer is being undone. */
        val undoing: Boolean = false,
        /** The answer is awaiting confirmation. */
        val confirming: Boolean = false,
    ) : AssistantPhase

    /** The request could not be completed and the UI should say so. */
    data class Error(
        val kind: AssistantErrorKind,
        val title: String,
        val message: String,
        /** The question that failed, if any. */
        val question: String? = null,
    ) : AssistantPhase
}
