package com.velnerio.core.ui.components

// 로딩 실패를 어떻게 묘사할지 나타내는 값: 메시지와 오프라인 여부.
data class FlexFailure(
    val message: String,
    val offline: Boolean = false,
) {
    /**
     * Offline has both a title and a message, while errors get only a shared title.
     */
    companion object {
        const val OFFLINE_TITLE = "인터넷이 연결되면 보여요"
        const val OFFLINE_MESSAGE = "연결을 확인한 뒤 다시 시도해 주세요."

        const val ERROR_TITLE = "불러오지 못했어요"
    }
}
