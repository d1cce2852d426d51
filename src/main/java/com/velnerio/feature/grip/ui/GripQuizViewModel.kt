package com.velnerio.feature.grip.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.velnerio.feature.grip.domain.GripAnswers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the quiz step + answers in a `SavedStateHandle` so the user's progress survives a
 * process death and is restored on recreate.
 */
class GripQuizViewModel(private val savedState: SavedStateHandle) : ViewModel() {

    /**
     * On first launch nothing is saved, so the quiz starts at step 0. A restored step beyond the
     * flow is clamped by safeIndex.
     */
    private val _state = MutableStateFlow(
        GripQuizUiState(
            stepIndex = savedState[KEY_STEP] ?: 0,
            answers = GripAnswers.decode(savedState[KEY_ANSWERS]),
        )
    )
    val state: StateFlow<GripQuizUiState> = _state.asStateFlow()

    /** Applies [value] to the current question in one atomic update, then persists. */
    fun select(value: Enum<*>) {
        // update may rerun this lambda on contention, so it stays free of side effects; persisting
        // waits until after.
        _state.update { s ->
            val answers = GripQuestions.select(s.answers, s.question, value)
            s.copy(
                // A changed answer can shrink the flow; clamp so the index stays valid on that render.
                stepIndex = s.safeIndex.coerceAtMost(GripQuestions.stepsFor(answers).lastIndex),
                answers = answers,
            )
        }
        // Saves the clamped index too, so a restore lands on a valid step.
        persist()
    }

    /**
     * Advance one step, or — on the last step — hand back the final answers to compute the result.
     * Returns null when not at the end. No-op if the current step isn't proceedable (gated Continue).
     */
    fun next(): GripAnswers? {
        val s = _state.value
        // Null means both "blocked" and "advanced"; only the last step returns answers.
        if (!s.canProceed) return null
        // State is left unchanged, so the last step is still shown if the user comes back.
        if (s.isLast) return s.answers.forCurrentFlow()
        // Steps from safeIndex, not stepIndex, so a stale index can't skip a step.
        _state.value = s.copy(stepIndex = s.safeIndex + 1, direction = +1)
        persist()
        return null
    }

    /** Back one step; returns false when already on the first step. */
    fun back(): Boolean {
        val s = _state.value
        if (s.isFirst) return false
        _state.value = s.copy(stepIndex = s.safeIndex - 1, direction = -1)
        persist()
        return true
    }

    private fun persist() {
        val s = _state.value
        savedState[KEY_STEP] = s.safeIndex
        savedState[KEY_ANSWERS] = s.answers.encode()
    }

    private companion object {
        /**
         * Changing these keys drops saved progress.
         */
        const val KEY_STEP = "grip_quiz_step"
        const val KEY_ANSWERS = "grip_quiz_answers"
    }
}
