/*
 * A function object that calls validate on a Voice value.
 */
package com.openai.models.live

internal object VoiceValidateLambda : Function1<MediaSessionConfig.Audio.Output.Voice, Unit> {
  override fun invoke(it: MediaSessionConfig.Audio.Output.Voice) {
    it.validate()
  }
}
