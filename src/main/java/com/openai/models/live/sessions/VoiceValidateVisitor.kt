/*
 * Visitor that validates a voice: built-in and custom voices run their own validate, while a plain
 * string passes unchecked.
 */
package com.openai.models.live.sessions

import com.openai.models.live.BuiltInVoice
import com.openai.models.live.CustomVoice

class VoiceValidateVisitor
/**
 * The internal constructor limits creation to this module.
 */
internal constructor() : SessionAcceptParams.Session.Audio.Output.Voice.Visitor<Unit> {

    override fun visitBuiltIn(voice: BuiltInVoice) {
        voice.validate()
    }

    override fun visitCustom(voice: CustomVoice) {
        voice.validate()
    }

    // A plain voice name has nothing to validate.
    override fun visitString(string: String) {}
}
