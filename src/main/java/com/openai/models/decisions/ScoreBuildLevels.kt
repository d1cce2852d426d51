/*
 * Callable object that passes a list of score levels to toImmutable and returns the result as a
 * read-only List.
 */
package com.openai.models.decisions

import com.openai.core.toImmutable

/** @suppress */
internal object ScoreBuildLevels :
    (
        List<DecisionCreateParams.Question.Score.Level>,
    ) -> List<DecisionCreateParams.Question.Score.Level> {
    override fun invoke(it: List<DecisionCreateParams.Question.Score.Level>) =
        it.toImmutable()
}
