/*
 * Function object that validates an output Voice by calling its validate method.
 */
package com.openai.models.live

internal object OutputVoiceValidator : (SessionResource.Audio.Output.Voice) -> Unit {

    override fun invoke(it: SessionResource.Audio.Output.Voice) { it.validate() }
}
