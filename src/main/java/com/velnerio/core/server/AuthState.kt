package com.velnerio.core.server

import com.velnerio.core.server.model.User

/**
 * 앱 전체 인증 상태.
 */
sealed interface AuthState {
    /** 인증 상태 확인 중. */
    data object Loading : AuthState

    data class SignedIn(val user: User) : AuthState {
        // 사용자 정보 전체 대신 id 만 출력한다.
        override fun toString(): String = "SignedIn(user=${user.id})"
    }

    /**
     * The reason defaults to null, so SignedOut() carries no cause.
     */
    data class SignedOut(val reason: SignOutReason? = null) : AuthState
}
