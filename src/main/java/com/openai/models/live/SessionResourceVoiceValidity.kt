/*
 * Returns the given output Voice's validity result, an Int that may be null.
 */
package com.openai.models.live

internal object SessionResourceVoiceValidity : (SessionResource.Audio.Output.Voice) -> Int? {

    override fun invoke(it: SessionResource.Audio.Output.Voice): Int? = it.validity()
}
