package com.velnerio.feature.grip.ui

import com.velnerio.feature.grip.domain.GripAnswers
import kotlin.ranges.coerceIn

/**
 * Pure UI state behind the grip quiz wizard — everything the screen renders, resolved from the
 * current [answers]. See [GripQuizViewModel] for the saving/navigation.
 */
data class GripQuizUiState(
    val stepIndex: Int = 0,
    val answers: GripAnswers = GripAnswers(),
    /** +1 = moving forward, -1 = backward — read by the transition so the two directions mirror. */
    val direction: Int = 1,
) {
    /** The steps that apply to the current answers. */
    val steps: List<GripQuestion> get() = GripQuestions.stepsFor(answers)
    /**
     * Restored or stale indices can fall outside the current flow; clamping keeps every getter
     * valid. stepsFor must return at least one step, or coerceIn throws on the empty range.
     */
    val safeIndex: Int get() = stepIndex.coerceIn(0, steps.lastIndex)
    /**
     * Steps are recomputed from answers on every read.
     */
    val question: GripQuestion get() = steps[safeIndex]

    val isFirst: Boolean get() = safeIndex == 0
    val isLast: Boolean get() = safeIndex == steps.lastIndex

    /** Whether the current step has enough to advance — an optional step is always proceedable. */
    val isAnswered: Boolean get() = GripQuestions.isAnswered(answers, question)
    val canProceed: Boolean get() = isAnswered || question.optional
}
