/*
 * Runs validate on an audio Output and packages it as a function value of type (Output) -> Unit.
 */
package com.openai.models.live

import com.openai.models.live.SessionConfig.Audio.Output

private object ValidateAudioOutput : (Output) -> Unit {

    override fun invoke(it: Output) {
        it.validate()
    }
}
