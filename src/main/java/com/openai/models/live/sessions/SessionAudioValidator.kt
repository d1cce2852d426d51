/*
 * Wraps Audio.validate() as a function value that returns Unit.
 */
package com.openai.models.live.sessions

private object SessionAudioValidator : (SessionAcceptParams.Session.Audio) -> Unit {

    override fun invoke(it: SessionAcceptParams.Session.Audio) {
        it.validate()
    }
}
