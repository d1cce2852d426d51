/*
 * Function object that validates one audio Output by calling its validate method.
 */
package com.openai.models.live

internal object AudioOutputValidator : (SessionResource.Audio.Output) -> Unit {

    override fun invoke(it: SessionResource.Audio.Output) { it.validate() }
}
