package com.velnerio.app.all

/**
 * 항목별 동작 — 항목을 눌렀을 때 실행한다.
 */
sealed interface AllAction {
    /** 메인 탭 중 하나로 이동. [fallback] = 탭으로 이동할 수 없을 때 쓰는 라우트. */
    data class Tab(val tabKey: String, val fallback: Any) : AllAction

    /** 자식 화면으로 푸시. */
    data class Push(val route: Any) : AllAction

    /** 🎤 음성 항목. */
    data object Voice : AllAction

    /** 🔒 개인정보 항목. */
    data object Privacy : AllAction

    /** 아무 동작 없음. */
    data object None : AllAction
}
