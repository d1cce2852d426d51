/*
 * Turns the view model's reload into a plain no-argument callback object.
 */
package com.velnerio.feature.account.ai

internal class ServerAiLoadAction(private val viewModel: ServerAiViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.load()
    }
}
