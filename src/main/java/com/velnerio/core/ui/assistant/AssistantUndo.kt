package com.velnerio.core.ui.assistant

/**
 * A reversal a feature hands over when a tool it ran made a change, so the
 * owner can take that change back. It is shown labeled [label] and calls
 * [run] when used.
 */
class AssistantUndo(
    /** The owner-facing text for the undo action. */
    val label: String,

    /**
     * Reverses the change. Returns true when it was reversed, false otherwise.
     */
    val run: suspend () -> Boolean,
)
