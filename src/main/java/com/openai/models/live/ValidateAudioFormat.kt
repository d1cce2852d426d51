/*
 * Runs validate on an AudioFormat and exposes it as an (AudioFormat) -> Unit function object.
 */
package com.openai.models.live

private object ValidateAudioFormat : (AudioFormat) -> Unit {

    override fun invoke(it: AudioFormat) {
        it.validate()
    }
}
