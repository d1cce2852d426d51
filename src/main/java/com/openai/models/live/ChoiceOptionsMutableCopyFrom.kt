/*
 * Function object that copies choice options into a new mutable list, so edits to the copy leave
 * the input list as it was.
 */
package com.openai.models.live

import com.openai.models.decisions.DecisionChoiceOption

internal object ChoiceOptionsMutableCopyFrom :
    (List<DecisionChoiceOption>) -> List<DecisionChoiceOption> {

    override fun invoke(it: List<DecisionChoiceOption>): List<DecisionChoiceOption> =
        it.toMutableList()
}
