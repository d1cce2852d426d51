/*
 * Manages one user's admin record: the user's roles, permission overrides, suspension, personal
 * info, temporary password and signed-in devices. All screen data lives in one StateFlow, and
 * one-off notices go out through a channel. Each role, permission or status change builds a
 * versioned UserPatch and sends it through patch(). On success the server's returned user replaces
 * the local copy. The saving flag lets only one user update run at a time, and deviceBusy does the
 * same for device actions.
 */
package com.velnerio.feature.account.people

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.AdminRepository
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.model.UserPatch
import com.velnerio.feature.account.auth.AuthRules
import com.velnerio.feature.account.common.PermissionTable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 사람 1명의 역할·권한·정지·신상·기기를 관리한다.
 *
 *  - 임시 비밀번호는 1회 표시 후 버린다.
 */
class PersonViewModel(
    private val admin: AdminRepository,
    private val userId: String,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {

    // Every write goes through update, so coroutines finishing at the same time do not overwrite
    // each other's fields.
    private val _state = MutableStateFlow(PersonUiState())
    val state: StateFlow<PersonUiState> = _state.asStateFlow()
    // Buffered, so send rarely suspends. receiveAsFlow hands each message to only one collector,
    // so a notice is not shown twice.
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    // Both loads start at construction and run concurrently. Until load returns, user is null and
    // the edit methods do nothing.
    init {
        load()
        loadDevices()
    }

    fun load() {
        viewModelScope.launch {
            // There is no single-user lookup here: the whole list is fetched and filtered by id.
            // An unknown id leaves user null and sets the not-found error.
            when (val r = admin.users()) {
                is ServerResult.Ok -> {
                    val user = r.value.firstOrNull { it.id == userId }
                    _state.update {
                        it.copy(
                            user = user,
                            loading = false,
                            error = if (user == null) "이 사람을 찾을 수 없어요." else null,
                        )
                    }
                }
                is ServerResult.Err -> _state.update { it.copy(loading = false, error = r.error.message) }
            }
        }
    }

    /** 역할 부여/회수. 기본 역할("member")은 바꾸지 않는다. */
    fun setRole(role: String, on: Boolean) {
        val user = _state.value.user ?: return
        if (role == "member") return // 기본 역할은 고정
        // With roles [member, admin], setRole("editor", true) gives [member, admin, editor].
        // setRole("admin", false) gives [member].
        val roles = if (on) (user.roles + role) else (user.roles - role)
        // 기본 역할을 늘 포함시킨다.
        val finalRoles = roles.distinct().let { if ("member" !in it) listOf("member") + it else it }
        patch(UserPatch(version = user.version, roles = finalRoles))
    }

    /** 개별 권한 켜기/끄기. */
    fun setPermission(permission: String, on: Boolean) {
        val user = _state.value.user ?: return
        val overrides = PermissionTable.toggled(user.permOverrides, user.roles, permission, on)
        patch(UserPatch(version = user.version, permOverrides = overrides))
    }

    /** 정지/정상 전환. */
    fun setSuspended(suspended: Boolean) {
        val user = _state.value.user ?: return
        // Suspension is sent as a status string, either "suspended" or "active".
        patch(UserPatch(version = user.version, status = if (suspended) "suspended" else "active"))
    }

    /** 임시 비밀번호 1회 생성 — 표시 후 버린다. */
    fun createTempPassword() {
        // Ignores repeat taps while a request is still running.
        if (_state.value.makingTempPassword) return
        _state.update { it.copy(makingTempPassword = true) }
        viewModelScope.launch {
            when (val r = admin.tempPassword(userId)) {
                is ServerResult.Ok -> _state.update {
                    it.copy(tempPassword = r.value, makingTempPassword = false)
                }
                is ServerResult.Err -> {
                    _state.update { it.copy(makingTempPassword = false) }
                    _messages.send(r.error.message)
                }
            }
            // Both lists are reloaded whether the request succeeded or failed.
            load()
            loadDevices()
        }
    }

    /**
     * 신상 수정 — 이름·휴대전화·생년월일을 한 번에 저장한다. 아이디와 역할은 여기서 바꾸지
     * 않는다.
     */
    fun saveInfo(name: String, phone: String, birthDigits: String) {
        val user = _state.value.user ?: return
        if (_state.value.saving) return
        val trimmedName = name.trim()
        val cleanPhone = AuthRules.cleanPhone(phone)
        // 생년월일 칸이 비어 있고 기존 값도 없으면 생년월일은 검사하지 않는다.
        val needBirth = birthDigits.isNotEmpty() || user.birthDate != null
        // Checks run in order: name, then phone, then birth date. The first problem found is
        // shown.
        val problem = when {
            !AuthRules.isValidName(trimmedName) -> "이름을 1~20자로 넣어 주세요."
            !AuthRules.isValidPhone(cleanPhone) -> "휴대폰 번호를 확인해 주세요."
            // The reference date comes from the injected clock, which lets tests fix "today". Age
            // is not checked here.
            needBirth -> AuthRules.birthDateProblem(
                digits = birthDigits,
                today = AuthRules.todayKst(nowMillis()),
                checkAge = false,
            )
            else -> null
        }
        if (problem != null) {
            _state.update { it.copy(infoError = problem) }
            return
        }
        // Only fields that differ from the stored user are set; the rest stay null. If
        // birthDateIso returns null, no birth date is sent.
        val patch = UserPatch(
            version = user.version,
            name = trimmedName.takeIf { it != user.name },
            phone = cleanPhone.takeIf { it != user.phone },
            birthDate = AuthRules.birthDateIso(birthDigits)?.takeIf { it != user.birthDate },
        )
        // Bumping the infoSaved counter tells the screen the save finished, even though nothing
        // was sent.
        if (patch.name == null && patch.phone == null && patch.birthDate == null) {
            // 바뀐 것이 없으면 저장을 보내지 않는다 — 화면은 그대로 성공이다.
            _state.update { it.copy(infoError = null, infoSaved = it.infoSaved + 1) }
            return
        }
        _state.update { it.copy(saving = true, infoError = null) }
        viewModelScope.launch {
            when (val r = admin.updateUser(userId, patch)) {
                is ServerResult.Ok -> {
                    _state.update {
                        it.copy(
                            user = r.value,
                            saving = false,
                            error = null,
                            infoSaved = it.infoSaved + 1,
                        )
                    }
                    _messages.send("정보를 고쳤어요.")
                }
                is ServerResult.Err -> {
                    // Unlike patch(), the error goes to infoError next to the form, not to the
                    // message channel.
                    _state.update { it.copy(saving = false, infoError = AuthRules.messageOf(r.error)) }
                    // 버전이 바뀌었다 — 최신을 받아 다시 시도하게 한다.
                    if (r.error.isVersionConflict) load()
                }
            }
        }
    }

    fun clearInfoError() = _state.update { it.copy(infoError = null) }

    /** 이 계정의 기기 목록 — 최근 사용 순. */
    fun loadDevices() {
        viewModelScope.launch {
            // On failure the previous device list is kept and only devicesError is set.
            when (val r = admin.userDevices(userId)) {
                is ServerResult.Ok -> _state.update { it.copy(devices = r.value.sortedByDescending { d -> d.lastUsedAt }, devicesError = null) }
                is ServerResult.Err -> _state.update { it.copy(devicesError = r.error.message) }
            }
        }
    }

    /** 특정 기기만 골라 로그아웃시킨다. */
    fun revokeDevice(deviceId: String) {
        // deviceBusy holds the id being revoked, or "*" during logoutAll. Any non-null value
        // blocks both device actions.
        if (_state.value.deviceBusy != null) return
        _state.update { it.copy(deviceBusy = deviceId) }
        viewModelScope.launch {
            val r = admin.revokeUserDevice(userId, deviceId)
            // The busy mark is cleared before the message is sent, whatever the outcome.
            _state.update { it.copy(deviceBusy = null) }
            when (r) {
                is ServerResult.Ok -> _messages.send("그 기기를 로그아웃시켰어요.")
                is ServerResult.Err -> _messages.send(r.error.message)
            }
            loadDevices()
        }
    }

    /** 모든 기기에서 로그아웃시킨다. */
    fun logoutAll() {
        if (_state.value.deviceBusy != null) return
        _state.update { it.copy(deviceBusy = "*") }
        viewModelScope.launch {
            val r = admin.logoutAll(userId)
            _state.update { it.copy(deviceBusy = null) }
            when (r) {
                is ServerResult.Ok -> _messages.send("모든 기기에서 로그아웃시켰어요.")
                is ServerResult.Err -> _messages.send(r.error.message)
            }
            // The device list is reloaded after either outcome, so the screen shows what the
            // server now holds.
            loadDevices()
        }
    }

    /** 1회 표시가 끝났으니 버린다. */
    fun dismissTempPassword() = _state.update { it.copy(tempPassword = null) }

    /** 저장 중이 아니면 패치를 보내고, 버전 충돌이면 다시 불러온다. */
    private fun patch(patch: UserPatch) {
        // saveInfo sets the same saving flag, so an info save and a patch never run together.
        if (_state.value.saving) return
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            when (val r = admin.updateUser(userId, patch)) {
                is ServerResult.Ok -> _state.update {
                    it.copy(user = r.value, saving = false, error = null)
                }
                is ServerResult.Err -> {
                    _state.update { it.copy(saving = false) }
                    _messages.send(r.error.message)
                    // A conflict is detected by error code here, but saveInfo uses
                    // isVersionConflict. Both reload the user so the next try has a fresh version.
                    if (r.error.code == ServerErrorCode.CONFLICT) load()
                }
            }
        }
    }
}
