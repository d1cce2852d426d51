/*
 * Runs validate on an output Voice and exposes it as a (Voice) -> Unit function object.
 */
package com.openai.models.live

import com.openai.models.live.SessionConfig.Audio.Output.Voice

private object VoiceOutputValidate : (Voice) -> Unit {

    override fun invoke(it: Voice) {
        it.validate()
    }
}
