package com.openai.models.decisions

import com.openai.core.JsonValue

/**
 * Returns the validity of the underlying variant.
 *
 * Returns zero for variants that don't match any known variant.
 */
internal class InputValidityVisitor : DecisionCreateParams.Input.Visitor<Int> {

    override fun visitString(string: String) = 1

    /**
     * Sums item validities: items scoring 1 and 2 give 3. An empty list gives 0, the same as an
     * unknown variant.
     */
    override fun visitDecisionInputItems(decisionInputItems: List<DecisionInputItem>) =
        decisionInputItems.sumOf { it.validity() }

    override fun unknown(json: JsonValue?) = 0
}
