/*
 * Function object that runs validate on the given ClientConfig and returns nothing.
 */
package com.openai.models.live

internal object ClientConfigValidator : (ClientConfig) -> Unit {

    override fun invoke(it: ClientConfig) { it.validate() }
}
