/*
 * Validates one Decision.Answer by dispatching to whichever of its four variants it holds and
 * calling that variant's own validate, returning Unit.
 */
package com.openai.models.decisions

class AnswerValidateVisitor internal constructor() : Decision.Answer.Visitor<Unit> {

    override fun visitScore(score: Decision.Answer.Score) { score.validate() }

    override fun visitChoice(choice: Decision.Answer.Choice) { choice.validate() }

    override fun visitPredicate(predicate: Decision.Answer.Predicate) { predicate.validate() }

    override fun visitRefusal(refusal: Decision.Answer.Refusal) { refusal.validate() }
}
