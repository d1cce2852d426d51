package com.velnerio.feature.account.people

import com.velnerio.core.server.model.LoginDevice
import com.velnerio.core.server.model.User

/** 직원 상세 화면의 상태 묶음. */
data class PersonUiState(
    val user: User? = null,
    val loading: Boolean = true,
    val saving: Boolean = false,
    val error: String? = null,
    /** 방금 발급한 임시 비밀번호. */
    val tempPassword: String? = null,
    val makingTempPassword: Boolean = false,
    /** 해당 직원의 로그인 기기 목록(null=아직 불러오지 않음). */
    val devices: List<LoginDevice>? = null,
    val devicesError: String? = null,
    /** 파기 진행 중인 기기 항목. */
    val deviceBusy: String? = null,
    val infoError: String? = null,
    /** 내 정보 저장 횟수. */
    val infoSaved: Int = 0,
) {
    // 상태 전체(임시 비밀번호 포함)가 로그에 남지 않도록 일부만 보여 준다.
    override fun toString(): String = "PersonUiState(user=${user?.id}, saving=$saving)"

    /**
     * The value "*" means every device rather than one, so it must never match a real device's
     * identifier.
     */
    companion object {
        /** 전체 기기를 뜻하는 표지. */
        const val ALL_DEVICES = "*"
    }
}
