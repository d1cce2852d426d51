/*
 * Validates a delegation question by dispatching on its kind (choice, predicate or score) and
 * calling validate on whichever variant is present; the visitor returns nothing.
 */
package com.openai.models.live

class QuestionValidator : DecisionsDelegationConfig.Question.Visitor<Unit> {

    override fun visitChoice(choice: DecisionsDelegationConfig.Question.Choice) {
        choice.validate()
    }

    override fun visitPredicate(predicate: DecisionsDelegationConfig.Question.Predicate) {
        predicate.validate()
    }

    override fun visitScore(score: DecisionsDelegationConfig.Question.Score) {
        score.validate()
    }
}
