/*
 * Exposes Voice.validity() as a function value that returns an optional integer.
 */
package com.openai.models.live.sessions

private object VoiceBestMatchesValidity : (SessionAcceptParams.Session.Audio.Output.Voice) -> Int? {

    override fun invoke(it: SessionAcceptParams.Session.Audio.Output.Voice): Int? = it.validity()
}
