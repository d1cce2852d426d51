package com.openai.models.decisions

/**
 * Validates every item of the input; plain text needs no validation.
 */
internal class InputValidateVisitor : DecisionCreateParams.Input.Visitor<Unit> {

    /**
     * Plain text has nothing nested to check, so any string passes.
     */
    override fun visitString(string: String) {}

    override fun visitDecisionInputItems(decisionInputItems: List<DecisionInputItem>) {
        // If an item's validate throws, the items after it are never checked.
        decisionInputItems.forEach { it.validate() }
    }
}
