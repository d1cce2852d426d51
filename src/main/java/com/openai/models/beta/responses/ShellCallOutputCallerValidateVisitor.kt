/*
 * Checks a shell call output caller by variant, and the program variant defers to its own
 * validate.
 */
package com.openai.models.beta.responses

import com.openai.core.JsonValue
import com.openai.errors.OpenAIInvalidDataException

private object ShellCallOutputCallerValidateVisitor : BetaResponseInputItem.ShellCallOutput.Caller.Visitor<Unit> {

    override fun visitDirect(direct: JsonValue) {
        // A direct caller must equal exactly the object with type "direct", so any extra field or
        // other type makes this throw.
        if (direct != JsonValue.from(mapOf("type" to "direct"))) throw OpenAIInvalidDataException("'direct' is invalid, received $direct")
    }

    override fun visitProgram(program: BetaResponseInputItem.ShellCallOutput.Caller.Program) {
        program.validate()
    }
}
