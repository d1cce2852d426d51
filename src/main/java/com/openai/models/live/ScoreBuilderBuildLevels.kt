/*
 * Turns a mutable list of score levels into the read-only List type by passing it to the core
 * toImmutable helper, as a function object.
 */
package com.openai.models.live

import com.openai.core.toImmutable

private object ScoreBuilderBuildLevels :
    (MutableList<DecisionTrigger.Decisions.Question.Score.Level>) ->
        List<DecisionTrigger.Decisions.Question.Score.Level> {

    override fun invoke(
        list: MutableList<DecisionTrigger.Decisions.Question.Score.Level>
    ): List<DecisionTrigger.Decisions.Question.Score.Level> {
        return list.toImmutable()
    }
}
