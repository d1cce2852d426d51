/*
 * Validates each update-config question in list order; the first exception thrown stops the rest.
 */
package com.openai.models.live

internal object QuestionsValidator : (List<DecisionsDelegationUpdateConfig.Question>) -> Unit {

    override fun invoke(it: List<DecisionsDelegationUpdateConfig.Question>) {
        it.forEach { element -> element.validate() }
    }
}
