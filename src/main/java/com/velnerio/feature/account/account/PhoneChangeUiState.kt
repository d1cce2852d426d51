/*
 * Holds the phone-change form's inputs, busy flag, message and completion flag.
 */
package com.velnerio.feature.account.account

/** 전화번호 변경 화면 상태. */
data class PhoneChangeUiState(
    val phone: String = "",
    val password: String = "",
    val busy: Boolean = false,
    val message: String? = null,
    val done: Boolean = false,
) {
    /**
     * Prints only busy and done, keeping phone and password out of the string.
     */
    override fun toString() = "PhoneChangeUiState(busy=$busy, done=$done)"
}
