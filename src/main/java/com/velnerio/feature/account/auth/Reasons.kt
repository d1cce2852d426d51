/*
 * Holds the fixed string codes that name failure and status reasons in account auth, and each
 * value is simply its constant name in lowercase, so PHONE_INVALID is "phone_invalid" and
 * AGREE_AGE14 is "agree_age14".
 */
package com.velnerio.feature.account.auth

/**
 * 실패·상태 사유 코드.
 */
object Reasons {
    const val PHONE_INVALID = "phone_invalid"
    const val PHONE_TAKEN = "phone_taken"
    const val BIRTH_DATE_INVALID = "birth_date_invalid"
    const val AGREE_PRIVACY = "agree_privacy"
    const val AGREE_AGE14 = "agree_age14"
    /**
     * This string differs from AGREE_AGE14, so a comparison matches only when the caller uses this
     * exact constant.
     */
    const val AGE_UNDER_14 = "age_under_14"
    const val LOGIN_ID_INVALID = "login_id_invalid"
    const val LOGIN_ID_TAKEN = "login_id_taken"

    const val NAME_INVALID = "name_invalid"
    const val PASSWORD_WEAK = "password_weak"
    // 바꾸려는 새 비밀번호가 기존과 같음.
    const val PASSWORD_SAME = "password_same"
    const val SETUP_DONE = "setup_done"

    const val LOGIN_LOCKED = "login_locked"
    const val SUSPENDED = "suspended"

    const val LOGIN_FAILED = "login_failed"
    const val PASSWORD_WRONG = "password_wrong"
    const val TEMP_PASSWORD_EXPIRED = "temp_password_expired"
    const val PASSWORD_CHANGE_REQUIRED = "password_change_required"
    const val SIGNUP_LIMIT = "signup_limit"

    const val SELF = "self"
}
