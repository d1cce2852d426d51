/*
 * Zero-argument callback that asks the view model to load when invoked.
 */
package com.velnerio.feature.chat

private class ChatLoadAction(private val viewModel: ChatRoomViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
