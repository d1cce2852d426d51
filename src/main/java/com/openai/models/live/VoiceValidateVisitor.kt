/*
 * Validates whichever form a Voice takes. Built-in and custom voices go through visit methods to
 * public helpers that call each voice's own validate. A plain string goes to validateString
 * instead.
 */
package com.openai.models.live

class VoiceValidateVisitor internal constructor() : MediaSessionConfig.Audio.Output.Voice.Visitor<Unit> {

  override fun visitBuiltIn(builtIn: BuiltInVoice) {
    validateBuiltIn(builtIn)
  }

  override fun visitCustom(custom: CustomVoice) {
    validateCustom(custom)
  }

  override fun visitString(string: String) {
    validateString(string)
  }

  fun validateBuiltIn(builtIn: BuiltInVoice) {
    builtIn.validate()
  }

  fun validateCustom(custom: CustomVoice) {
    custom.validate()
  }

  fun validateString(string: String) {}
}
