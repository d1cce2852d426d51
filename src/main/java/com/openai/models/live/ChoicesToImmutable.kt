/*
 * Function object that passes a list of choice options through the core toImmutable helper, so the
 * conversion can be handed around as a value.
 */
package com.openai.models.live

import com.openai.core.toImmutable
import com.openai.models.decisions.DecisionChoiceOption

internal object ChoicesToImmutable : (List<DecisionChoiceOption>) -> List<DecisionChoiceOption> {

    override fun invoke(it: List<DecisionChoiceOption>): List<DecisionChoiceOption> =
        it.toImmutable()
}
