/*
 * Drives a multi-step sign-in and account-creation screen from one immutable UI state in a
 * StateFlow, moving through the Checking, Login, SetupCode, SignupInfo, SignupId and SignupAgree
 * steps. Each input handler cleans its text and clears the error, and name, phone, birth digits
 * and both login ids are also mirrored into SavedStateHandle so they survive process recreation.
 * Server calls run in viewModelScope and raise busy while pending. Successful login, signup or
 * setup is not finished here: a collector of the repository's auth state resets the form once
 * SignedIn arrives. A debounced job checks login-id availability, and it is cancelled whenever the
 * branch or step changes.
 */
package com.velnerio.feature.account.auth

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.AuthState
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 인증 화면의 ViewModel. 지금 어떤 단계인가는 [AuthUiState.step] 값 하나로 표현한다.
 * 입력한 이름·전화·생년월일·아이디는 [SavedStateHandle]에 적고, 셋업 코드와 비밀번호는 저장하지 않는다.
 */
class AuthFlowViewModel(
    private val auth: AuthRepository,
    private val saved: SavedStateHandle = SavedStateHandle(),
    private val nowMillis: () -> Long = auth::serverNowMillis,
    private val idCheckDelayMillis: Long = ID_CHECK_DELAY_MILLIS,
) : ViewModel() {

    /**
     * Assigned in init only after the saved values are read, so the first emitted state already
     * carries the restored inputs.
     */
    private val _state: MutableStateFlow<AuthUiState>
    val state: StateFlow<AuthUiState>

    /**
     * Holds at most one pending id-availability check; every new keystroke, branch switch or
     * sign-in cancels the previous one.
     */
    private var idCheckJob: Job? = null

    init {
        // A missing key falls back to an empty string, so a fresh start and a restored one share
        // the same construction path.
        val name = saved.get<String>(KEY_NAME) ?: ""
        val phone = saved.get<String>(KEY_PHONE) ?: ""
        val birth = saved.get<String>(KEY_BIRTH) ?: ""
        val loginId = saved.get<String>(KEY_LOGIN_ID) ?: ""
        val signupId = saved.get<String>(KEY_SIGNUP_ID) ?: ""
        _state = MutableStateFlow(
            AuthUiState(
                loginId = loginId,
                name = name,
                phone = phone,
                birthDigits = birth,
                signupLoginId = signupId,
            ),
        )
        state = _state.asStateFlow()

        // Lives as long as the ViewModel and reacts to repository auth transitions; login and
        // signup success paths rely on it to leave the form.
        viewModelScope.launch {
            // A SignedOut re-runs checkSetup only after a SignedIn was seen, so an initial
            // SignedOut does not add a second check on top of the one at the end of init.
            var wasSignedIn = false
            auth.state.collect { authState ->
                when (authState) {
                    is AuthState.SignedIn -> {
                        wasSignedIn = true
                        // Stops a pending availability check from writing idCheck into the fresh
                        // state below.
                        idCheckJob?.cancel()
                        // The server's id wins when it is non-blank; if it is null or blank, the
                        // id typed on the login form is kept, e.g. a null server value with "kim"
                        // typed keeps "kim".
                        val id = authState.user.loginId?.takeIf { it.isNotBlank() }
                            ?: _state.value.loginId
                        saved.set(KEY_LOGIN_ID, id)
                        // Personal signup fields are blanked in saved state so they do not
                        // reappear after the next recreation.
                        listOf(KEY_NAME, KEY_PHONE, KEY_BIRTH, KEY_SIGNUP_ID).forEach {
                            saved[it] = ""
                        }
                        // Builds a new state carrying only the login id, so the passwords, setup
                        // code and agreements held in the old state are dropped.
                        _state.value = AuthUiState(loginId = id)
                    }
                    is AuthState.SignedOut ->
                        if (wasSignedIn) {
                            wasSignedIn = false
                            checkSetup()
                        }
                    AuthState.Loading -> Unit
                }
            }
        }
        // Runs on creation, so the screen starts in Checking with busy set.
        checkSetup()
    }

    /** 첫 관리자 셋업이 필요한지 서버에 묻고 로그인 화면으로 간다. */
    fun checkSetup() {
        // Busy stays set until the server answers, which also makes submitLogin, submitSignupId
        // and submitSignup ignore taps meanwhile.
        _state.update { it.copy(step = AuthStep.Checking, busy = true, error = null) }
        viewModelScope.launch {
            when (val result = auth.setupNeeded()) {
                is ServerResult.Ok -> _state.update {
                    it.copy(
                        step = AuthStep.Login,
                        setupNeeded = result.value,
                        setupFailed = false,
                        busy = false,
                    )
                }
                is ServerResult.Err -> _state.update {
                    // A failed check still lands on Login but sets setupFailed and keeps the
                    // server message. setupNeeded is left as it was.
                    it.copy(
                        step = AuthStep.Login,
                        setupFailed = true,
                        busy = false,
                        error = result.error.message,
                    )
                }
            }
        }
    }

    /** 어느 분기에서 와도 로그인 홈으로. 가입 비밀번호는 지운다. */
    fun toLogin() {
        // Cancelling first means a late availability result cannot change idCheck after the user
        // has left signup.
        idCheckJob?.cancel()
        _state.update {
            it.copy(
                step = AuthStep.Login,
                error = null,
                showForgot = false,
                password = "",
                passwordConfirm = "",
            )
        }
    }

    /** 일반 회원가입 분기에 들어간다. */
    fun startSignup() {
        idCheckJob?.cancel()
        // cleared resets passwords, agreements and the id check but keeps name, phone, birth
        // digits and ids, so they carry over between branches.
        _state.update {
            it.cleared().copy(step = AuthStep.SignupInfo, flow = AuthFlow.Signup, error = null)
        }
    }

    /** 첫 관리자 계정을 만드는 분기에 들어간다. */
    fun startSetup() {
        idCheckJob?.cancel()
        _state.update {
            it.cleared().copy(step = AuthStep.SetupCode, flow = AuthFlow.Setup, error = null)
        }
    }

    /** 분기 시작점에서 지울 것 — 비밀번호를 이전 분기에서 들고 오지 않는다. */
    private fun AuthUiState.cleared() = copy(
        showForgot = false,
        idCheck = IdCheck.Idle,
        password = "",
        passwordConfirm = "",
        agreeAge14 = false,
        agreePrivacy = false,
    )

    /**
     * Only toggles the hint flag; back() closes it before any step change.
     */
    fun showForgot() = _state.update { it.copy(showForgot = true) }

    fun dismissForgot() = _state.update { it.copy(showForgot = false) }

    // ── 로그인 ──────────────────────────────────────────

    fun onLoginIdChange(value: String) {
        // The cleaned value is what gets stored, shown and later sent by submitLogin.
        val cleaned = AuthRules.cleanLoginId(value)
        saved[KEY_LOGIN_ID] = cleaned
        _state.update { it.copy(loginId = cleaned, error = null) }
    }

    /**
     * Capped at AuthRules.PASSWORD_MAX and kept only in memory, never in SavedStateHandle.
     */
    fun onLoginPasswordChange(value: String) =
        _state.update { it.copy(loginPassword = value.take(AuthRules.PASSWORD_MAX), error = null) }

    fun submitLogin() {
        // Snapshot taken before launching, so the request uses the id and password as they were at
        // the moment of submit.
        val current = _state.value
        // Ignores repeat submits while a request is pending.
        if (current.busy) return
        if (current.loginId.isBlank() || current.loginPassword.isEmpty()) {
            _state.update { it.copy(error = "아이디와 비밀번호를 넣어 주세요.") }
            return
        }
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            when (val result = auth.login(current.loginId, current.loginPassword)) {
                is ServerResult.Ok -> Unit // 성공 뒤엔 SignedIn 전이가 처리한다
                is ServerResult.Err -> _state.update {
                    // On failure the password is wiped and busy cleared. On success busy stays
                    // true until the SignedIn collector replaces the whole state.
                    it.copy(busy = false, loginPassword = "", error = AuthRules.messageOf(result.error))
                }
            }
        }
    }

    // ── 셋업 코드 (타이핑한 순간부터 저장하지 않는다) ─────

    /** 공백 제거 + 길이 제한만 — 코드의 정체를 단정하지는 않는다. */
    fun onSetupCodeChange(code: String) {
        // Whitespace is removed anywhere and the result is capped at 64 characters, e.g. " ab 12 "
        // becomes "ab12"; the code stays in memory only.
        val cleaned = code.filterNot { it.isWhitespace() }.take(64)
        _state.update { it.copy(setupCode = cleaned, error = null) }
    }

    fun submitSetupCode() {
        // Only emptiness is checked here; the code itself is judged by the server when
        // submitSignup sends it.
        if (_state.value.setupCode.isBlank()) {
            _state.update { it.copy(error = "설치 코드를 넣어 주세요.") }
            return
        }
        _state.update { it.copy(step = AuthStep.SignupInfo, error = null) }
    }

    // ── 가입 1단계: 정보 ────────────────────────────────

    fun onNameChange(value: String) {
        val cleaned = value.take(AuthRules.NAME_MAX)
        saved[KEY_NAME] = cleaned
        _state.update { it.copy(name = cleaned, error = null) }
    }

    fun onPhoneChange(value: String) {
        val cleaned = AuthRules.cleanPhone(value)
        saved[KEY_PHONE] = cleaned
        _state.update { it.copy(phone = cleaned, error = null) }
    }

    fun onBirthChange(value: String) {
        val cleaned = AuthRules.cleanBirthDigits(value)
        saved[KEY_BIRTH] = cleaned
        _state.update { it.copy(birthDigits = cleaned, error = null) }
    }

    /** 입력 정보의 첫 문제를 문구로 돌려준다. 문제가 없으면 null. */
    fun infoProblem(s: AuthUiState = _state.value): String? {
        // Checks run in the fixed order name, phone, birth date, and only the first failure is
        // returned. The birth check compares against today's date in KST, computed from nowMillis,
        // which defaults to the repository's server clock.
        if (!AuthRules.isValidName(s.name)) return "이름을 1~20자로 넣어 주세요."
        if (!AuthRules.isValidPhone(s.phone)) return "휴대폰 번호를 확인해 주세요."
        return AuthRules.birthDateProblem(s.birthDigits, AuthRules.todayKst(nowMillis()))
    }

    fun submitInfo() {
        val problem = infoProblem()
        if (problem != null) {
            _state.update { it.copy(error = problem) }
            return
        }
        _state.update { it.copy(step = AuthStep.SignupId, error = null) }
    }

    // ── 가입 2단계: 아이디 · 비밀번호 ────────────────────

    /** 입력이 안정되면 중복을 묻는다 — 매 키 입력마다 묻지 않도록 일정 디바운스. */
    fun onSignupLoginIdChange(value: String) {
        val cleaned = AuthRules.cleanLoginId(value)
        saved[KEY_SIGNUP_ID] = cleaned
        // idCheck goes back to Idle so a result for the old text is not shown against the new
        // text.
        _state.update { it.copy(signupLoginId = cleaned, idCheck = IdCheck.Idle, error = null) }
        scheduleIdCheck(cleaned)
    }

    /**
     * Local rules are applied synchronously and end the check without a network call; only a
     * valid, non-reserved id reaches the server.
     */
    private fun scheduleIdCheck(id: String) {
        idCheckJob?.cancel()
        // Empty input leaves idCheck at Idle with nothing scheduled.
        if (id.isEmpty()) return
        if (!AuthRules.isValidLoginId(id)) {
            _state.update { it.copy(idCheck = IdCheck.Invalid) }
            return
        }
        if (AuthRules.isReservedLoginId(id)) {
            _state.update { it.copy(idCheck = IdCheck.Reserved) }
            return
        }
        idCheckJob = viewModelScope.launch {
            // This delay is the debounce: typing "a", "ab", "abc" within 400 ms cancels the first
            // two jobs, so only "abc" is queried.
            delay(idCheckDelayMillis)
            _state.update { it.copy(idCheck = IdCheck.Checking) }
            val result = auth.loginIdAvailable(id)
            // 그사이 아이디가 바뀌었다면 이 결과는 낡았다 — 버린다.
            if (_state.value.signupLoginId != id) return@launch
            // Server reason strings map to states; an unavailable id with any reason other than
            // taken or reserved counts as Invalid.
            val check = when (result) {
                is ServerResult.Ok -> when {
                    result.value.available -> IdCheck.Available
                    result.value.reason == "taken" -> IdCheck.Taken
                    result.value.reason == "reserved" -> IdCheck.Reserved
                    else -> IdCheck.Invalid
                }
                is ServerResult.Err -> IdCheck.Failed
            }
            _state.update { it.copy(idCheck = check) }
        }
    }

    /**
     * Capped at 65 characters and not persisted; the confirm field uses the same cap so equal
     * typing stays equal.
     */
    fun onPasswordChange(value: String) =
        _state.update { it.copy(password = value.take(65), error = null) }

    fun onPasswordConfirmChange(value: String) =
        _state.update { it.copy(passwordConfirm = value.take(65), error = null) }

    /** 다음 버튼을 켤 수 있는지 — [submitSignupId]도 같은 검사를 다시 한다. */
    fun signupIdReady(s: AuthUiState = _state.value): Boolean =
        AuthRules.isValidLoginId(s.signupLoginId) &&
            !AuthRules.isReservedLoginId(s.signupLoginId) &&
            s.idCheck != IdCheck.Taken &&
            AuthRules.isPasswordOk(s.password, s.signupLoginId) &&
            s.password == s.passwordConfirm

    /** 아이디·비밀번호를 검사하고, 통과하면 동의 단계로 넘어간다. */
    fun submitSignupId() {
        val current = _state.value
        if (current.busy) return
        // The first matching problem wins, in the order id format or reservation, known taken,
        // password rule, then mismatch.
        val problem = when {
            // loginIdProblem may give no specific text, in which case the generic message is used.
            !AuthRules.isValidLoginId(current.signupLoginId) || AuthRules.isReservedLoginId(current.signupLoginId) ->
                AuthRules.loginIdProblem(current.signupLoginId) ?: "아이디를 확인해 주세요."
            current.idCheck == IdCheck.Taken -> "이미 있는 아이디예요."
            !AuthRules.isPasswordOk(current.password, current.signupLoginId) -> "비밀번호 규칙을 확인해 주세요."
            current.password != current.passwordConfirm -> "비밀번호가 서로 달라요."
            else -> null
        }
        if (problem != null) {
            _state.update { it.copy(error = problem) }
            return
        }
        _state.update { it.copy(step = AuthStep.SignupAgree, error = null) }
    }

    // ── 가입 3단계: 동의 ─────────────────────────────────

    fun setAgreeAge14(value: Boolean) = _state.update { it.copy(agreeAge14 = value, error = null) }

    fun setAgreePrivacy(value: Boolean) = _state.update { it.copy(agreePrivacy = value, error = null) }

    /** 두 동의를 함께 켜고 끈다. */
    fun setAgreeAll(value: Boolean) =
        _state.update { it.copy(agreeAge14 = value, agreePrivacy = value, error = null) }

    fun submitSignup() {
        val current = _state.value
        if (current.busy) return
        // Both agreements are required before any server call.
        if (!current.agreeAge14 || !current.agreePrivacy) {
            _state.update { it.copy(error = "필수 항목에 모두 동의해 주세요.") }
            return
        }
        // Step-1 data is re-validated here because it may have been restored from saved state and
        // the date is judged against the current clock. Any failure, including birth digits that
        // give no ISO date, sends the user back to the info step.
        val birthDate = AuthRules.birthDateIso(current.birthDigits)
        val problem = infoProblem(current)
        if (problem != null || birthDate == null) {
            _state.update { it.copy(step = AuthStep.SignupInfo, error = problem ?: "생년월일을 확인해 주세요.") }
            return
        }
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            // The setup branch sends the same fields as signup plus the setup code, and both use
            // the same privacy version string.
            val result = if (current.flow == AuthFlow.Setup) {
                auth.setup(
                    setupCode = current.setupCode,
                    loginId = current.signupLoginId,
                    password = current.password,
                    name = current.name,
                    phone = current.phone,
                    birthDate = birthDate,
                    privacyVersion = "2026-11-16",
                )
            } else {
                auth.signup(
                    loginId = current.signupLoginId,
                    password = current.password,
                    name = current.name,
                    phone = current.phone,
                    birthDate = birthDate,
                    privacyVersion = "2026-11-16",
                )
            }
            // Ok needs no handling here, and busy stays set until the collector resets the state.
            when (result) {
                // 성공 뒤엔 SignedIn 전이가 처리한다.
                is ServerResult.Ok -> Unit
                is ServerResult.Err -> signupFailed(result.error)
            }
        }
    }

    /** 서버가 거절한 이유에 맞는 단계로 사용자를 되돌려 보낸다. */
    private suspend fun signupFailed(error: ServerError) {
        // Each known reason sends the user to the step that holds the offending field. Info-step
        // reasons use the AuthRules message, while the others show the server's message as is.
        when (error.reason) {
            "phone_invalid", "phone_taken", "age_under_14", "name_invalid", "birth_date_invalid" ->
                return _state.update {
                    it.copy(step = AuthStep.SignupInfo, busy = false, error = AuthRules.messageOf(error))
                }
            "login_id_invalid", "password_weak" ->
                return _state.update {
                    it.copy(step = AuthStep.SignupId, busy = false, error = error.message)
                }
            "login_id_taken" ->
                return _state.update {
                    // Marking Taken keeps the next button disabled until the id text changes and
                    // resets idCheck.
                    it.copy(step = AuthStep.SignupId, busy = false, error = error.message, idCheck = IdCheck.Taken)
                }
            "agree_privacy", "agree_age14" ->
                return _state.update {
                    it.copy(step = AuthStep.SignupAgree, busy = false, error = error.message)
                }
        }
        // 셋업 중 서버가 거부했다면 셋업이 아직 필요한지 다시 확인한다.
        if (_state.value.flow == AuthFlow.Setup && error.code == ServerErrorCode.FORBIDDEN) {
            // Setup rejection gets its own recovery because the first administrator may already
            // exist.
            setupRejected(error)
            return
        }
        // Any other failure stays on the agreement step with busy cleared.
        _state.update { it.copy(busy = false, error = AuthRules.messageOf(error)) }
    }

    /**
     * 셋업이 거부됐을 때: 서버가 setup_done이라 했거나 셋업이 더는 필요 없으면 로그인으로,
     * 아니면 설치 코드 단계로 돌린다.
     */
    private suspend fun setupRejected(error: ServerError) {
        // setup_done skips the network call. If the re-check itself fails, stillNeeded is null and
        // the user goes back to the setup-code step rather than to login.
        val stillNeeded = if (error.reason == "setup_done") false
        else (auth.setupNeeded() as? ServerResult.Ok)?.value
        if (stillNeeded == false) {
            _state.update {
                // Switching the flow to Signup makes a later back from the info step go to Login
                // instead of the setup-code step.
                it.cleared().copy(
                    step = AuthStep.Login,
                    flow = AuthFlow.Signup,
                    setupNeeded = false,
                    busy = false,
                    error = "이미 첫 관리자가 있어요. 로그인하거나 회원가입을 해 주세요.",
                )
            }
        } else {
            _state.update { it.copy(step = AuthStep.SetupCode, busy = false, error = error.message) }
        }
    }

    /** 뒤로 — 처리했으면 true. 아이디·비밀번호 찾기 안내가 떠 있으면 그것부터 닫는다. */
    fun back(): Boolean {
        val current = _state.value
        // While a request runs, back is consumed so the user cannot leave mid-request.
        if (current.busy) return true
        if (current.showForgot) {
            dismissForgot()
            return true
        }
        when (current.step) {
            // Returning false lets the caller handle back itself on the first steps.
            AuthStep.Checking, AuthStep.Login -> return false
            AuthStep.SetupCode -> toLogin()
            // In the setup branch, back returns to the code step with the typed code still in
            // state.
            AuthStep.SignupInfo -> if (current.flow == AuthFlow.Setup) {
                _state.update { it.copy(step = AuthStep.SetupCode, error = null) }
            } else {
                toLogin()
            }
            AuthStep.SignupId -> _state.update { it.copy(step = AuthStep.SignupInfo, error = null) }
            AuthStep.SignupAgree -> _state.update { it.copy(step = AuthStep.SignupId, error = null) }
        }
        return true
    }

    /**
     * Keys under which the form inputs are mirrored in SavedStateHandle; passwords and the setup
     * code have none.
     */
    companion object {
        private const val KEY_NAME = "auth.name"
        private const val KEY_PHONE = "auth.phone"
        private const val KEY_BIRTH = "auth.birth"
        private const val KEY_LOGIN_ID = "auth.loginId"
        private const val KEY_SIGNUP_ID = "auth.signupLoginId"

        /** 아이디·비밀번호를 잊었을 때 보여 주는 안내 문구. */
        const val FORGOT_TEXT =
            "아이디나 비밀번호가 생각나지 않으면 가게에 말씀해 주세요. " +
                "관리자가 아이디를 알려 드리고 임시 비밀번호를 만들어 드려요."

        /**
         * Default debounce for the availability check; the constructor parameter overrides it,
         * e.g. with a shorter value.
         */
        const val ID_CHECK_DELAY_MILLIS = 400L
    }
}
