/*
 * Wraps Audio.validate as a reusable function object that takes an Audio value.
 */
package com.openai.models.live

internal object AudioValidateLambda : Function1<MediaSessionConfig.Audio, Unit> {
  override fun invoke(it: MediaSessionConfig.Audio) {
    it.validate()
  }
}
