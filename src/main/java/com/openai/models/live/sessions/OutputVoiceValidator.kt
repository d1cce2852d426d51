/*
 * Wraps Voice.validate() as a function value that discards any result by returning Unit.
 */
package com.openai.models.live.sessions

private object OutputVoiceValidator : (SessionAcceptParams.Session.Audio.Output.Voice) -> Unit {

    override fun invoke(it: SessionAcceptParams.Session.Audio.Output.Voice) {
        it.validate()
    }
}
