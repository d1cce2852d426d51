/*
 * Copies a list of score levels into a new mutable list via toMutableList, so edits to the copy
 * never change the input.
 */
package com.openai.models.live

private object ScoreBuilderFromLevels :
    (List<DecisionTrigger.Decisions.Question.Score.Level>) ->
        MutableList<DecisionTrigger.Decisions.Question.Score.Level> {

    override fun invoke(
        list: List<DecisionTrigger.Decisions.Question.Score.Level>
    ): MutableList<DecisionTrigger.Decisions.Question.Score.Level> {
        return list.toMutableList()
    }
}
