/*
 * Turns opening the key sheet into a no-argument callback on the view model.
 */
package com.velnerio.feature.account.ai

internal class ServerAiOpenKeySheetAction(private val viewModel: ServerAiViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.openKeySheet()
    }
}
