/*
 * Copies a read-only list of decision questions into a fresh mutable list, leaving the source list
 * unchanged by later edits.
 */
package com.openai.models.live

private object DecisionsBuilderQuestionsCopy :
    (List<DecisionTrigger.Decisions.Question>) -> MutableList<DecisionTrigger.Decisions.Question> {

    override fun invoke(
        list: List<DecisionTrigger.Decisions.Question>
    ): MutableList<DecisionTrigger.Decisions.Question> {
        return list.toMutableList()
    }
}
