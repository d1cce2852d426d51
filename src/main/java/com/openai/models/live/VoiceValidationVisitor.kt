/*
 * Visitor that validates an output Voice by variant: built-in and custom voices run their own
 * validate, while plain strings pass unchecked.
 */
package com.openai.models.live

class VoiceValidationVisitor internal constructor() : SessionResource.Audio.Output.Voice.Visitor<Unit> {

    override fun visitString(string: String) {}

    override fun visitBuiltIn(builtIn: BuiltInVoice) {
        builtIn.validate()
    }

    override fun visitCustom(custom: CustomVoice) {
        custom.validate()
    }
}
