/*
 * Function object that validates one AudioFormat by calling its validate method.
 */
package com.openai.models.live

internal object AudioFormatValidator : (AudioFormat) -> Unit {

    override fun invoke(it: AudioFormat) { it.validate() }
}
