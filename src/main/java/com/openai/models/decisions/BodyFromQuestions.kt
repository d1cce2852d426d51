/*
 * Callable object that copies a question list into a new MutableList using toMutableList.
 */
package com.openai.models.decisions

/** @suppress */
internal object BodyFromQuestions :
    (List<DecisionCreateParams.Question>) -> MutableList<DecisionCreateParams.Question> {
    override fun invoke(it: List<DecisionCreateParams.Question>) = it.toMutableList()
}
