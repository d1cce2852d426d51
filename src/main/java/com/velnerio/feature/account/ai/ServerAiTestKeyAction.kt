/*
 * Turns the saved-key validity check into a no-argument callback on the view model.
 */
package com.velnerio.feature.account.ai

internal class ServerAiTestKeyAction(private val viewModel: ServerAiViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.testKey()
    }
}
