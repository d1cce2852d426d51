/*
 * Exposes the templates view model's load call as a no-argument callback.
 */
package com.velnerio.feature.care

class TemplatesLoad(private val viewModel: TemplatesViewModel) : () -> Unit {
    override fun invoke() = viewModel.load()
}
