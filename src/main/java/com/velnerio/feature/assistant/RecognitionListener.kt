/*
 * Passes each recognizer callback to the controller only while its session number still equals the
 * controller's listenSession, so a cancelled or replaced recognition changes nothing.
 */
package com.velnerio.feature.assistant

// 음성 인식 콜백을 세션 경계 확인과 함께 제어기 상태로 옮긴다.
private class RecognitionListener(
    private val session: Int,
    private val controller: AssistantController,
) : SpeechInput.Listener {
    override fun onLevel(level: Float) {
        if (session == controller.listenSession) {
            controller.updateListening { it.copy(level = level) }
        }
    }

    override fun onPartial(text: String) {
        if (session == controller.listenSession) {
            controller.updateListening { it.copy(text = text) }
        }
    }

    override fun onFinal(text: String) {
        if (session != controller.listenSession) return
        // Resetting the streak first means the next NoMatch shows the one-time retry message, not
        // the repeated one.
        controller.noMatchStreak = 0
        controller.submitText(text)
    }

    override fun onError(error: SpeechError) {
        if (session == controller.listenSession) {
            controller.onSpeechError(error)
        }
    }
}
