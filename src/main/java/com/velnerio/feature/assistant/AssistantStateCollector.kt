package com.velnerio.feature.assistant

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// 음성 세션 busy 상태를 UI 상태에 반영한다.
private class AssistantStateCollector(
    private val controller: AssistantController,
) : FlowCollector<Boolean> {
    /**
     * Atomic update copies the state, so only isBusy changes per emission.
     */
    override suspend fun emit(value: Boolean) = controller._state.update { it.copy(isBusy = value) }
}
