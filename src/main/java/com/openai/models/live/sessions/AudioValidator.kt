/*
 * Wraps Output.validate() as a function value that returns Unit.
 */
package com.openai.models.live.sessions

private object AudioValidator : (SessionAcceptParams.Session.Audio.Output) -> Unit {

    override fun invoke(it: SessionAcceptParams.Session.Audio.Output) {
        it.validate()
    }
}
