/*
 * Copies a read-only list of score levels into a fresh mutable list, leaving the source list
 * unchanged by later additions or removals.
 */
package com.openai.models.live

private object ScoreBuilderLevelsCopy :
    (List<DecisionTrigger.Decisions.Question.Score.Level>) ->
        MutableList<DecisionTrigger.Decisions.Question.Score.Level> {

    override fun invoke(
        list: List<DecisionTrigger.Decisions.Question.Score.Level>
    ): MutableList<DecisionTrigger.Decisions.Question.Score.Level> {
        return list.toMutableList()
    }
}
