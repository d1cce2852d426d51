/*
 * Collects list positions and requests older messages once a position nears the end.
 */
package com.velnerio.feature.chat

import kotlinx.coroutines.flow.FlowCollector

internal class OlderLoadCollector(
    private val reversed: List<ChatLine>,
    private val viewModel: ChatRoomViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 20 lines, any value from 17 upward calls loadOlder, and each such emission calls it
        // again.
        if (value >= reversed.size - 3) viewModel.loadOlder()
    }
}
