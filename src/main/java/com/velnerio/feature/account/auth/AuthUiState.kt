package com.velnerio.feature.account.auth

/** State of the auth screens; [step] says which one is shown. */
data class AuthUiState(
    val step: AuthStep = AuthStep.Checking,
    val flow: AuthFlow = AuthFlow.Signup,
    val busy: Boolean = false,
    val error: String? = null,
    val setupNeeded: Boolean = false,
    val setupFailed: Boolean = false,
    val showForgot: Boolean = false,
    val loginId: String = "",
    val loginPassword: String = "",
    val setupCode: String = "",
    val name: String = "",
    val phone: String = "",
    val birthDigits: String = "",
    val signupLoginId: String = "",
    val password: String = "",
    val passwordConfirm: String = "",
    val idCheck: IdCheck = IdCheck.Idle,
    val agreeAge14: Boolean = false,
    val agreePrivacy: Boolean = false,
) {
    /** Keeps passwords and the setup code out of logs. */
    override fun toString(): String =
        "AuthUiState(step=$step, flow=$flow, busy=$busy, error=$error, setupNeeded=$setupNeeded, " +
            "setupFailed=$setupFailed, loginId=$loginId, idCheck=$idCheck)"
}
