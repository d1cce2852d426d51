/*
 * Runs validate on a SessionConfig.Audio and packages it as a function value of type (Audio) ->
 * Unit.
 */
package com.openai.models.live

import com.openai.models.live.SessionConfig.Audio

private object ValidateAudio : (Audio) -> Unit {

    override fun invoke(it: Audio) {
        it.validate()
    }
}
