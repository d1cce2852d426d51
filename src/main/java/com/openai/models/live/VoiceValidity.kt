/*
 * Returns the result of the Voice's own validity() call, which can be null, and packages it as a
 * function value.
 */
package com.openai.models.live

import com.openai.models.live.SessionConfig.Audio.Output.Voice

private object VoiceValidity : (Voice) -> Int? {

    override fun invoke(it: Voice): Int? = it.validity()
}
