/*
 * A function object that calls validate on an Audio.Output value.
 */
package com.openai.models.live

internal object OutputValidateLambda : Function1<MediaSessionConfig.Audio.Output, Unit> {
  override fun invoke(it: MediaSessionConfig.Audio.Output) {
    it.validate()
  }
}
