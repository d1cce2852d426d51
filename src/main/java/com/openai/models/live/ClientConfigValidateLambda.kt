/*
 * A function object that runs validate on the ClientConfig it is given and returns Unit.
 */
package com.openai.models.live

internal object ClientConfigValidateLambda : Function1<ClientConfig, Unit> {
  override fun invoke(it: ClientConfig) {
    it.validate()
  }
}
