/*
 * Turns a mutable list of decision questions into the read-only List type through the core
 * toImmutable helper, as a function object.
 */
package com.openai.models.live

import com.openai.core.toImmutable

private object DecisionsBuilderBuildQuestions :
    (MutableList<DecisionTrigger.Decisions.Question>) -> List<DecisionTrigger.Decisions.Question> {

    override fun invoke(
        list: MutableList<DecisionTrigger.Decisions.Question>
    ): List<DecisionTrigger.Decisions.Question> {
        return list.toImmutable()
    }
}
