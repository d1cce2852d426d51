/*
 * A function object that calls validate on the given Delegation and returns nothing.
 */
package com.openai.models.live

internal object DelegationValidateLambda : Function1<MediaSessionConfig.Delegation, Unit> {
  override fun invoke(it: MediaSessionConfig.Delegation) {
    it.validate()
  }
}
