package com.velnerio.feature.care

/**
 * 한 명 등록 시도의 결과.
 *  - Created: 새로 만든 대상자를 내 대상자로 불러옴
 *  - Existing: 이미 있는 회원을 내 대상자에 추가함.
 *  - Failed: 오프라인/서버 오류
 *  - HasPro: 안내 메시지만 가진 결과
 */
sealed interface RegisterOutcome {
    /**
     * Created and Existing build their message themselves; Failed and HasPro take it from the
     * caller.
     */
    val message: String

    data class Created(val member: Member) : RegisterOutcome {
        override val message: String
            get() = "${member.name} 님을 등록했어요."
    }

    data class Existing(val member: Member) : RegisterOutcome {
        override val message: String
            get() = "이미 있던 회원을 내 회원으로 했어요."
    }

    /**
     * offline defaults to false, which means a server error.
     */
    data class Failed(
        override val message: String,
        val offline: Boolean = false,
    ) : RegisterOutcome

    data class HasPro(override val message: String) : RegisterOutcome
}
