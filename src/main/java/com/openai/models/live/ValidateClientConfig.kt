/*
 * Runs validate on a ClientConfig and exposes it as a reusable (ClientConfig) -> Unit function
 * object.
 */
package com.openai.models.live

private object ValidateClientConfig : (ClientConfig) -> Unit {

    override fun invoke(it: ClientConfig) {
        it.validate()
    }
}
