/*
 * Function object that runs validate on the SessionResource.Audio value passed to it.
 */
package com.openai.models.live

internal object AudioValidator : (SessionResource.Audio) -> Unit {

    override fun invoke(it: SessionResource.Audio) { it.validate() }
}
