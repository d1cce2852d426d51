/*
 * Validates a question by dispatching on its variant, forwarding choice, predicate and score
 * questions to that variant's own validate() method.
 */
package com.openai.models.live

private class QuestionValidateVisitor : DecisionTrigger.Decisions.Question.Visitor<Unit> {

    /**
     * Any exception from a variant's validate() propagates to the caller.
     */
    override fun visitChoice(choice: DecisionTrigger.Decisions.Question.Choice) {
        choice.validate()
    }

    override fun visitPredicate(predicate: DecisionTrigger.Decisions.Question.Predicate) {
        predicate.validate()
    }

    override fun visitScore(score: DecisionTrigger.Decisions.Question.Score) {
        score.validate()
    }
}
