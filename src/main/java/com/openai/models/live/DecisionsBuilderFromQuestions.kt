/*
 * Copies a list of decision questions into a new mutable list via toMutableList, so edits never
 * reach the input.
 */
package com.openai.models.live

private object DecisionsBuilderFromQuestions :
    (List<DecisionTrigger.Decisions.Question>) -> MutableList<DecisionTrigger.Decisions.Question> {

    override fun invoke(
        list: List<DecisionTrigger.Decisions.Question>
    ): MutableList<DecisionTrigger.Decisions.Question> {
        return list.toMutableList()
    }
}
