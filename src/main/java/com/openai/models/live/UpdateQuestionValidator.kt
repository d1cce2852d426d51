/*
 * Visitor that validates an update-config question by calling validate on the variant it holds:
 * choice, predicate or score.
 */
package com.openai.models.live

class UpdateQuestionValidator : DecisionsDelegationUpdateConfig.Question.Visitor<Unit> {

    override fun visitChoice(choice: DecisionsDelegationUpdateConfig.Question.Choice) {
        choice.validate()
    }

    override fun visitPredicate(predicate: DecisionsDelegationUpdateConfig.Question.Predicate) {
        predicate.validate()
    }

    override fun visitScore(score: DecisionsDelegationUpdateConfig.Question.Score) {
        score.validate()
    }
}
