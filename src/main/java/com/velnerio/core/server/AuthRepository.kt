package com.velnerio.core.server

import com.velnerio.core.server.model.DeviceInfo
import com.velnerio.core.server.model.User
import kotlinx.coroutines.flow.StateFlow

/**
 * 인증 레포지토리 — 로그인/가입/변경 후 세션 갱신을 한곳에서 처리한다.
 */
class AuthRepository(
    private val api: ServerApi,
    val session: SessionManager,
    private val deviceOf: () -> DeviceInfo,
) {
    /** 임시 비밀번호로 로그인했을 때만 메모리에 잠시 보관하는 비밀번호. */
    @Volatile
    private var rememberedPassword: String? = null

    /**
     * This overload captures one DeviceInfo for the repository's lifetime; the primary constructor
     * reads deviceOf on every call.
     */
    constructor(api: ServerApi, session: SessionManager, device: DeviceInfo) :
        this(api, session, { device })

    /** 호출 시점의 기기 정보. */
    private val device: DeviceInfo get() = deviceOf()

    val state: StateFlow<AuthState> get() = session.state

    /** 보안 저장소에 문제가 생겼는지. */
    val storageProblem: StateFlow<Boolean> get() = session.storageProblem


    suspend fun setupNeeded() = serverCall { api.setupNeeded() }

    /** 현재 서버 시계 추정치. */
    fun serverNowMillis(): Long = api.serverNowMillis()

    /** 아이디 사용 가능 확인 — 로그인 전 공개 호출(세션 불필요). */
    suspend fun loginIdAvailable(loginId: String) =
        serverCall { api.loginIdCheck(loginId) }

    /**
     * 일반 회원 가입. 아이디는 공백을 자르고 소문자로, 이름은 공백을 잘라 보낸다.
     */
    // privacyVersion: 이 회원이 열람한 개인정보처리방침 버전(null 허용).
    suspend fun signup(loginId: String, password: String, name: String,
                       phone: String, birthDate: String,
                       privacyVersion: String? = null) = serverCall {
        // Both consents are sent as true: the sign-up flow only submits after both are checked.
        // loginId is trimmed and lowercased so it
        // matches what login sends.
        val r = api.signup(
            loginId = loginId.trim().lowercase(),
            password = password, name = name.trim(),
            phone = phone, birthDate = birthDate,
            agreePrivacy = true, agreeAge14 = true,
            privacyVersion = privacyVersion,
            device = device,
        )
        // The session starts only after signup returns a response; the user is taken from that
        // same response.
        session.start(r)
        r.user
    }

    /**
     * 최초 OWNER 부트스트랩. 일회용 설정 코드를 함께 보낸다.
     */
    suspend fun setup(
        setupCode: String,
        loginId: String,
        password: String,
        name: String,
        phone: String,
        birthDate: String,
        privacyVersion: String? = null,
    ) = serverCall {
        // Only setupCode, loginId and name are trimmed; password, phone and birthDate are sent
        // exactly as given.
        val r = api.setup(
            setupCode = setupCode.trim(), loginId = loginId.trim().lowercase(),
            password = password, name = name.trim(),
            phone = phone, birthDate = birthDate,
            agreePrivacy = true, agreeAge14 = true,
            privacyVersion = privacyVersion,
            device = device,
        )
        session.start(r)
        r.user
    }

    /**
     * 로그인.
     *
     * [endPrevious]: 세션 시작 시 다른 기기의 기존 세션 종료 여부로 넘긴다.
     */
    suspend fun login(loginId: String, password: String, endPrevious: Boolean = false): ServerResult<User> =
        serverCall {
        // Cleared before the request, so a failed login never leaves an earlier temporary password
        // available to changePassword.
        rememberedPassword = null
        val r = api.login(loginId = loginId.trim().lowercase(), password = password, device = device)
        // 서버가 "임시 비밀번호" 로 판정했으면(mustChangePassword) 변경의 current_password 에
        // 쓸 비밀번호를 메모리에만 잠시 보관한다. 디스크에는 쓰지 않는다.
        rememberedPassword = if (r.user.mustChangePassword) password else null
        // The remembered password is set before the session starts, so anything reacting to the
        // new state already sees hasRememberedPassword.
        session.start(r, endPrevious = endPrevious)
        r.user
    }

    /** 지금 들고 있는 비밀번호가 임시 비밀번호인지(화면 분기용). */
    val hasRememberedPassword: Boolean get() = rememberedPassword != null

    /** 본인 비밀번호 변경. [currentPassword]가 null이면 메모리 보관분(임시 비밀번호 로그인
     *  케이스)을 대신 쓴다. 성공 시 보관분도 비운다. */
    suspend fun changePassword(currentPassword: String?, newPassword: String): ServerResult<User> {
        // An explicit current password takes precedence over the remembered one; with neither, the
        // error is returned without any server call.
        val current = currentPassword ?: rememberedPassword
            ?: return ServerResult.Err(ServerError(ServerErrorCode.BAD_REQUEST,
                "지금 비밀번호를 넣어 주세요.", reason = "password_required"))
        return session.authorized(true) { t ->
            val r = api.changePassword(t, current, newPassword, device)
            // The password-change response carries a fresh session, so the session is restarted
            // with it rather than only updating the user.
            session.start(r)
            r.user
        }.also { if (it is ServerResult.Ok) rememberedPassword = null }
    }

    /** 본인 핸드폰 번호 변경 — 현재 비밀번호를 함께 보낸다. 성공 시 세션의 사용자 정보도
     *  갱신한다. */
    suspend fun changePhone(phone: String, password: String) = session.authorized { t ->
        api.changePhone(t, phone, password)
    }.also { if (it is ServerResult.Ok) session.updateUser(it.value) }

    // ── 기억된 단말 ──────────────────────

    /** 본인의 기억된 단말 목록. */
    suspend fun myDevices() = session.authorized { t -> api.myDevices(t) }

    /** 본인 단말의 기록을 지운다. */
    suspend fun forgetMyDevice(deviceId: String) = session.authorized { t ->
        api.deleteMyDevice(t, deviceId); Unit
    }

    /** 로그아웃 — 보관한 비밀번호도 비운다. */
    suspend fun logout() { rememberedPassword = null; session.logout() }

    /** 서버의 최신 사용자 정보로 세션을 갱신한다. */
    suspend fun refreshMe() = session.authorized(true) { t -> api.me(t) }
        .also { if (it is ServerResult.Ok) session.updateUser(it.value) }

    /** 본인 AI 상태 조회. */
    suspend fun myAi() = session.authorized { t -> api.myAi(t) }

    suspend fun requestRole(role: String, note: String? = null) =
        session.authorized { t -> api.requestRole(t, role, note) }

    suspend fun myRoleRequests() = session.authorized { t -> api.myRoleRequests(t) }

}
