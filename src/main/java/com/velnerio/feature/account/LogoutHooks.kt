package com.velnerio.feature.account

/**
 * 로그아웃 훅. [afterLogout] 의 기본값은 아무것도 하지 않는다.
 */
class LogoutHooks(
    /** 미전송 변경 건수. */
    val unsentCount: suspend () -> Int,
    /** 로그아웃 이후 실행할 정리 작업. */
    val afterLogout: suspend () -> Unit = {},
)
