package com.velnerio.feature.assistant

import com.velnerio.core.ui.assistant.AssistantTarget
import com.velnerio.core.ui.assistant.AssistantUndo

/**
 * One complete answer in the conversation: what the user asked, what the
 * helper said, and whatever should be shown alongside it: the matching
 * records as cards, and at most one table/list.
 *
 * [workedOnScreen] is `true` when this turn actually read or changed the
 * app's screens, and `false` for anything that never ran against the live app.
 */
data class AssistantAnswer(
    val id: Long,
    val question: String,
    val text: String,
    val cards: List<AssistantTarget> = emptyList(),
    val show: AssistantShow? = null,
    val workedOnScreen: Boolean = false,
    /**
     * When set, this answer recorded something and so is undoable.
     * `null` for answers with nothing to undo.
     */
    val undo: AssistantUndo? = null,
    /**
     * When set, this turn proposed an action that needs an explicit user tap
     * before it runs. `null` for plain answers and already-decided ones.
     */
    val confirm: AssistantConfirm? = null
) {
    /**
     * The destination a [ref] opens: this answer's [show] if it carries that
     * ref, otherwise the first card with it, otherwise `null`.
     */
    fun destinationOf(ref: String): AssistantShow? =
        show?.takeIf { it.ref == ref }
            ?: cards.firstOrNull { it.ref == ref }?.let(AssistantShow::of)
}
