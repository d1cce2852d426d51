/*
 * Checks a text verbosity value by calling its own validate method and returns nothing.
 */
package com.openai.models.live

internal object TextVerbosityValidator : (ResponsesDelegationConfig.Text.Verbosity) -> Unit {
    override fun invoke(it: ResponsesDelegationConfig.Text.Verbosity) {
        it.validate()
    }
}
