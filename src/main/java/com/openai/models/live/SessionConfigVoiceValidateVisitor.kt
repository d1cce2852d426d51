/*
 * Validates an output Voice by its variant, where built-in and custom voices run their own
 * validate and a plain string is accepted without a check.
 */
package com.openai.models.live

import com.openai.models.live.SessionConfig.Audio.Output.Voice

private class SessionConfigVoiceValidateVisitor : Voice.Visitor<Unit> {
    override fun visitString(string: String) {
        // All values are valid
    }

    override fun visitBuiltIn(builtIn: BuiltInVoice) {
        builtIn.validate()
    }

    override fun visitCustom(custom: CustomVoice) {
        custom.validate()
    }
}
