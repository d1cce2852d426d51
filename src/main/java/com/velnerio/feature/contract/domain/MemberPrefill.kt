package com.velnerio.feature.contract.domain

import kotlinx.serialization.Serializable

/**
 * 새 계약 화면으로 넘겨줄 최소 예비채움 — 회원의 이름(앞뒤 공백 제거)과 연락처.
 *
 * [phoneDigits]는 회원 연락처([Member.phone])를 [PhoneInput.sanitize]로 정리한 값이다.
 */
@Serializable
data class MemberPrefill(
    val name: String = "",
    val phoneDigits: String = "",
) {
    companion object {
        /**
         * Only outer spaces are trimmed, so inner spaces and case are kept, unlike normalizedName.
         */
        fun of(member: Member): MemberPrefill = MemberPrefill(
            name = member.name.trim(),
            phoneDigits = PhoneInput.sanitize(member.phone),
        )
    }
}
