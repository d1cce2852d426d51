/*
 * Scores a shell call output caller: direct gives 1 or 0, and program returns its own validity
 * count.
 */
package com.openai.models.beta.responses

import com.openai.core.JsonValue

private object ShellCallOutputCallerValidityVisitor : BetaResponseInputItem.ShellCallOutput.Caller.Visitor<Int> {

    override fun visitDirect(direct: JsonValue): Int {
        // Equality is exact, so a direct value carrying any extra key scores 0.
        if (direct == JsonValue.from(mapOf(
            "type" to "direct",
        ))) {
            return 1
        }
        return 0
    }

    override fun visitProgram(program: BetaResponseInputItem.ShellCallOutput.Caller.Program) = program.validity()

    /**
     * Unrecognized callers, including null JSON, score 0.
     */
    override fun unknown(json: JsonValue?) = 0
}
