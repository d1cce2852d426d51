package com.velnerio.core.server

/** Why a session ended, with the message to show for it, if any. */
enum class SignOutReason(val message: String?) {
    /** A deliberate logout: no message. */
    LOGGED_OUT(null),
    /** The session was ended. */
    ENDED("로그인이 끝났어요. 다시 로그인해 주세요."),
    /** The session ended after a long time without use. */
    EXPIRED("오랫동안 쓰지 않아서 로그인이 끝났어요. 다시 로그인해 주세요."),
}
