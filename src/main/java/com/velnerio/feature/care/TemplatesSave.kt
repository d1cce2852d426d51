/*
 * Exposes the templates view model's save call as a no-argument callback.
 */
package com.velnerio.feature.care

class TemplatesSave(private val viewModel: TemplatesViewModel) : () -> Unit {
    override fun invoke() = viewModel.save()
}
