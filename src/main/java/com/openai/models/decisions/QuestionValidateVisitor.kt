/*
 * Validates a question by calling validate on whichever variant it holds: predicate, choice or
 * score.
 */
package com.openai.models.decisions

internal class QuestionValidateVisitor : DecisionCreateParams.Question.Visitor<Unit> {

    override fun visitPredicate(predicate: DecisionCreateParams.Question.Predicate) {
        predicate.validate()
    }

    override fun visitChoice(choice: DecisionCreateParams.Question.Choice) {
        choice.validate()
    }

    override fun visitScore(score: DecisionCreateParams.Question.Score) {
        score.validate()
    }
}
