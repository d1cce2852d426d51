/*
 * Copies a question list into a new MutableList; adding or removing entries leaves the source list
 * alone.
 */
package com.openai.models.decisions

/** @suppress */
internal object BodyQuestionsCopy :
    (List<DecisionCreateParams.Question>) -> MutableList<DecisionCreateParams.Question> {
    override fun invoke(it: List<DecisionCreateParams.Question>) = it.toMutableList()
}
