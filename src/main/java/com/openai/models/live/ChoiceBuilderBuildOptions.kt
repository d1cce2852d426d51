/*
 * Turns a mutable list of choice options into the read-only List type by handing it to the core
 * toImmutable helper.
 */
package com.openai.models.live

import com.openai.core.toImmutable
import com.openai.models.decisions.DecisionChoiceOption

private object ChoiceBuilderBuildOptions :
    (MutableList<DecisionChoiceOption>) -> List<DecisionChoiceOption> {

    override fun invoke(
        list: MutableList<DecisionChoiceOption>
    ): List<DecisionChoiceOption> {
        // The result is typed as a read-only List, so callers cannot add or remove options through
        // it.
        return list.toImmutable()
    }
}
