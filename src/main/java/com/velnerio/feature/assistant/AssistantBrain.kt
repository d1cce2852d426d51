package com.velnerio.feature.assistant

import com.velnerio.core.ui.assistant.AssistantScreen
import java.util.concurrent.CancellationException

/**
 * The assistant's brain, reduced to the single question the screen asks:
 * "what do I say, given this conversation?"
 */
interface AssistantBrain {

    suspend fun answer(
        question: String,
        /**
         * Follow-up questions continue the conversation; a fresh question
         * starts clean.
         */
        continueConversation: Boolean,
        /** Receives short status lines while a turn is working. */
        onProgress: (String) -> Unit,
        /** Runner for on-device turns. */
        runner: ToolChatRunner?,
        /** Fired when the turn actually reads or changes the app's screens. */
        onScreenWork: () -> Unit,
        onWriteSaved: (AssistantAnswer) -> Unit
    ): AssistantReply

    /** True when there are screens to show and work. */
    val canOperateScreen: Boolean

    /** Clear the conversation. */
    fun resetHistory()

    /** The screens the assistant can open. */
    val screens: List<AssistantScreen>

    /** Retract the answer with [answerId] in this brain's conversation memory. */
    fun markUndone(answerId: Long)

    /**
     * [answer] as it renders once undone, with [text] as the result message.
     */
    fun undoneAnswer(answer: AssistantAnswer, text: String): AssistantAnswer

    /** As [undoneAnswer], for a refused proposal: new text, confirm cleared. */
    fun dismissedAnswer(answer: AssistantAnswer, text: String): AssistantAnswer =
        answer.copy(text = text, confirm = null)

    /**
     * Carry out a confirmed action. By default this only clears the
     * pending confirm from the answer.
     */
    suspend fun confirm(answer: AssistantAnswer): ConfirmOutcome = ConfirmOutcome.Done(answer.copy(confirm = null))

    /**
     * Carry out an undo by running the answer's undo action.
     * Nothing to undo, or an action reporting nothing reverted, yields a
     * "nothing to undo" result; an exception yields a failure; cancellation
     * is rethrown.
     */
    suspend fun undo(answer: AssistantAnswer): UndoOutcome {
        val undo = answer.undo ?: return UndoOutcome.Done("이미 지워져서 되돌릴 게 없어요.", false)
        return try {
            when {
                // A false result from run() means nothing was reverted. It gets the same "nothing
                // to undo" reply as an answer with no undo at all.
                undo.run() -> UndoOutcome.Done("되돌렸어요.", true)
                else -> UndoOutcome.Done("이미 지워져서 되돌릴 게 없어요.", false)
            }
        } catch (cancelled: CancellationException) {
            // Coroutine cancellation arrives as this type and must be rethrown before the general
            // Exception catch below. Otherwise a cancelled undo would be reported as a failed one.
            throw cancelled
        } catch (_: Exception) {
            // Any other exception becomes Failed rather than propagating, so the message invites
            // the user to try again.
            UndoOutcome.Failed("되돌리지 못했어요. 한 번 더 눌러 주세요.")
        }
    }
}
