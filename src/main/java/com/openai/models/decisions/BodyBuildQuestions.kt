/*
 * Callable object that hands a list of questions to toImmutable and returns the result as a
 * read-only List.
 */
package com.openai.models.decisions

import com.openai.core.toImmutable

/** @suppress */
internal object BodyBuildQuestions :
    (List<DecisionCreateParams.Question>) -> List<DecisionCreateParams.Question> {
    override fun invoke(it: List<DecisionCreateParams.Question>) = it.toImmutable()
}
