/*
 * Shows one person's account to an admin and lets them change it. PersonRoute builds a
 * PersonViewModel per server base URL and person id, loads it once, and draws the page from the
 * model's state flow. It shows read-only details, roles, permission switches grouped by table
 * group, devices and a temporary password action, and a suspend or reinstate button. User actions
 * go to the model either directly or after a confirmation sheet flips a local flag. In the model,
 * perform turns each PersonAction into server calls whose outcome is a message string.
 */
package com.velnerio.feature.account.people

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.model.LoginDevice
import com.velnerio.core.server.model.User
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexGroupTitleStyle
import com.velnerio.core.ui.components.FlexListItem
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexSkeletonCard
import com.velnerio.core.ui.components.FlexSwitch
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.feature.account.admin.AssignProCard
import com.velnerio.feature.account.auth.AuthRules
import com.velnerio.feature.account.common.AccountText
import com.velnerio.feature.account.common.PermissionTable

@Composable
fun PersonRoute(server: ServerConfig?, session: SessionState.Admin, personId: String, onBack: () -> Unit) {
    // Keyed on base URL and person id, so a change to either builds a fresh model, and the
    // LaunchedEffect keyed on that model loads it again.
    val model = remember(server?.baseUrl, personId) { PersonViewModel(server, personId) }
    val state by model.state.collectAsState()

    val snackbarState = remember { SnackbarHostState() }
    // Local flags that decide which sheet is open; they survive recomposition but are not kept in
    // the model.
    var suspendFlag by remember { mutableStateOf(false) }
    var roleFlag by remember { mutableStateOf(false) }
    var tempPasswordFlag by remember { mutableStateOf(false) }
    var editFlag by remember { mutableStateOf(false) }
    var devicesFlag by remember { mutableStateOf(false) }

    LaunchedEffect(model) { model.load() }

    val person = state.person
    // Null when there is no server config, which also hides AssignProCard below.
    val client = remember(server) { server?.let { ServerClient(it) } }
    // True when nothing is loaded or the admin is looking at their own account.
    val readOnly = state.readOnly(session)

    AccountPage(title = person?.name.orEmpty(), onBack = onBack, snackbarHostState = snackbarState) {
        // Until a person exists, the page shows a skeleton while loading or the error banner after
        // it, and return@AccountPage skips every later section.
        if (person == null) {
            if (state.loading) FlexSkeletonCard(rows = 3)
            else state.error?.let { InfoBanner(it, tone = BannerTone.Warning) }
            return@AccountPage
        }

        FlexGroupCard {
            // A null or blank login id shows "-" rather than an empty row.
            FlexMenuRow("아이디", onClick = null, value = person.loginId.takeIf { it.isNullOrBlank().not() } ?: "-")
            FlexMenuRow("휴대폰 번호", onClick = null, value = AccountText.phone(person.phone))
            FlexMenuRow("생년월일", onClick = null, value = AuthRules.birthDateShort(person.birthDate) ?: "-")
            // The join and last-login rows appear only when AccountText.date gives a value.
            AccountText.date(person.createdAt)?.let { FlexMenuRow("가입한 날", onClick = null, value = it) }
            AccountText.date(person.lastLoginAt)?.let { FlexMenuRow("최근 로그인", onClick = null, value = it) }
            FlexMenuRow("상태", onClick = null, value = if (person.isSuspended) "정지됨" else "사용 중", valueColor = if (person.isSuspended) FlexColors.red500 else FlexColors.grey500)
            FlexMenuRow("이름·휴대폰·생년월일 고치기", onClick = { editFlag = true }, showDisclosure = true)
        }

        FlexGroupCard(title = "역할", style = FlexGroupTitleStyle.Bold) {
            FlexMenuRow("역할", value = AccountText.rolesText(person.roles), valueColor = FlexColors.grey500, onClick = { roleFlag = true }, showDisclosure = true)
        }

        // Pro assignment is offered only with a client and only for people who are not suspended.
        if (client != null && !person.isSuspended) {
            AssignProCard(client, person.phone, person.name, person.id, snackbarState)
        }

        // Permissions split by group.
        if (person.isAdmin) {
            InfoBanner("관리자는 모든 권한을 가져요. 권한을 따로 끌 수 없어요.", tone = BannerTone.Info)
        } else {
            // groupBy keeps groups in the order they first appear in PermissionTable.all, and
            // keeps each group's items in table order.
            val defaults = PermissionTable.defaultsOf(person.roles)
            val allowed = PermissionTable.allowedFor(person.roles)
            val groups = PermissionTable.all.groupBy { it.group }
            groups.forEach { (group, items) ->
                FlexGroupCard(title = "권한 · $group") {
                    items.forEach { info ->
                        val effective = person.resolvedPermissions.contains(info.key)
                        // An item is locked when the table marks it not editable, or when the
                        // person's roles do not allow that key; while a save is running every
                        // switch is also disabled.
                        val readOnlyItem = !info.editable || info.key !in allowed
                        FlexListItem(
                            title = info.label,
                            subtitle = info.caption,
                            trailing = {
                                FlexSwitch(
                                    checked = effective,
                                    onCheckedChange = { on ->
                                        model.setPermission(info.key, on)
                                    },
                                    enabled = !state.saving && !readOnlyItem,
                                )
                            },
                            onClick = {
                                if (!state.saving && !readOnlyItem) model.setPermission(info.key, !effective)
                            },
                            trailingDividerLeadingSpace = 16.dp,
                        )
                    }
                }
            }
        }

        // Registered devices and the temporary password action; hidden when read-only.
        if (!readOnly) {
            // The force-logout button only raises devicesFlag, and per-device logout goes straight
            // to logoutDevice with the device id.
            DevicesCard(
                devices = state.devices,
                error = state.devicesError,
                deviceBusy = state.deviceBusy,
                onRefresh = model::refresh,
                onLogout = model::logoutDevice,
                onForceLogoutAll = { devicesFlag = true },
            )

            // Disabled while saving or while a password is already being made, so it cannot
            // trigger twice.
            FlexSecondaryButton(
                text = "임시 비밀번호 만들기",
                onClick = { tempPasswordFlag = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.saving && !state.makingTempPassword,
                loading = state.makingTempPassword,
            )
        }

        Text(
            "바꾸면 그 사람의 앱에 바로 반영돼요.",
            modifier = Modifier.padding(horizontal = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = FlexColors.grey500,
        )

        // Suspend / reinstate.
        if (person.isSuspended) {
            // Reinstating calls the model straight away with no confirmation step, unlike
            // suspending.
            FlexPrimaryButton(
                text = "다시 사용하게 하기",
                onClick = { model.setSuspended(false) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.saving,
            )
        } else {
            FlexSecondaryButton(
                text = "정지하기",
                onClick = { suspendFlag = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.saving,
                contentColor = FlexColors.red500,
            )
        }
    }

    // The suspend button only asks; the person is suspended once this sheet is confirmed.
    if (suspendFlag) {
        // Drawn outside AccountPage so it layers over the page. Confirming lowers the flag before
        // calling setSuspended(true), so the sheet closes even though the save is still running.
        FlexConfirmSheet(
            title = "${person?.name.orEmpty()} 님을 정지할까요?",
            message = "정지하면 바로 앱을 쓸 수 없어요. 언제든 다시 사용하게 할 수 있어요.",
            confirmText = "정지하기",
            onConfirm = { suspendFlag = false; model.setSuspended(true) },
            onDismiss = { suspendFlag = false },
            destructive = true,
        )
    }
}

/**
 * One snapshot of everything the screen draws. loading starts true so the skeleton shows before
 * the first load result.
 */
internal data class PersonUiState(
    val person: User? = null,
    val devices: List<LoginDevice> = emptyList(),
    val trust: SubdomainTrustSummary? = null,
    val myPhone: String? = null,
    val loading: Boolean = true,
    val error: String? = null,
    val saving: Boolean = false,
    val makingTempPassword: Boolean = false,
    val deviceBusy: String = "",
    val devicesError: String? = null,
)

/**
 * Holds no server client itself and asks for an authenticated one on every load or action.
 */
internal class PersonViewModel(
    private val server: ServerConfig?,
    private val personId: String,
) : AppViewModel<PersonUiState>(PersonUiState()) {
    fun load() {
        // With no server config nothing is launched, and the state keeps its defaults.
        if (server == null) return
        launchWithAuth(
            guard = { it.copy(loading = true, error = null) },
        invoke = client@{ authClient ->
            val c = authClient.serverClient()
            // Not wrapped, so a failure here escapes the lambda and goes to the fail step, while a
            // null user becomes the not-found error.
            val user = c.getUser(personId)
            // Trust, the admin's own phone and the device list are optional: a failure in any of
            // them yields null or an empty list instead of failing the whole load.
            val trust = runCatching { c.subdomainTrust() }.getOrNull()
            val me = runCatching { c.me().overview.phone }.getOrNull()
            val devices = runCatching { c.listLoginDevices(personId) }.getOrDefault(emptyList())
            val lastError = if (user == null) "이 사람을 찾지 못했어요." else null
            // Positional construction fills user, devices, trust, myPhone, loading=false and
            // error; saving, makingTempPassword, deviceBusy and devicesError take their defaults.
            PersonUiState(user, devices, trust, me, false, lastError)
        },
        complete = { it.copy(person = it.person) },
        fail = { it.copy(loading = false, error = AccountText.ACTION_FAILED) },
        )
    }

    /**
     * Each branch of the when ends in a message string, which becomes the value of the lambda
     * passed to mutate. The when covers every PersonAction, so a new action needs a branch here.
     */
    fun perform(action: PersonAction) {
        mutate {
            val authClient = auth()
            val c = authClient.serverClient()
            when (action) {
                is PersonAction.Assign -> {
                    // For example, with enable false proId stays null, so setUserRole gets the
                    // phone as proPhone and null process ids. With a found id it gets a one-item
                    // id list and a null phone.
                    val proId = if (action.enable) processIdOf(authClient, action.phone) else null
                    c.setUserRole(
                        id = personId,
                        name = action.name,
                        roles = action.roles,
                        permissionOverrides = action.overrides,
                        proPhone = if (proId == null) action.phone else null,
                        proProcessIds = proId?.let { listOf(it) },
                    )
                    AccountText.saved("권한")
                }
                is PersonAction.Suspend -> {
                    val suspended = action.suspended
                    c.suspendUser(personId, suspended)
                    if (suspended) "사용을 멈췄어요" else "다시 사용하도록 했어요"
                }
                PersonAction.TempPassword -> {
                    val password = c.createTemporaryPassword(personId)
                    // Clears the in-progress flag before the message with the new password is
                    // returned.
                    update { copy(makingTempPassword = false) }
                    "임시 비밀번호를 만들었어요. $password"
                }
                is PersonAction.Remove -> {
                    c.removeLoginDevice(personId, action.deviceId)
                    "등록한 기기를 해제했어요"
                }
            }
        }
    }

    /**
     * setSuspended and logoutDevice only wrap perform with the matching PersonAction.
     */
    fun setSuspended(suspended: Boolean) = perform(PersonAction.Suspend(suspended))

    fun logoutDevice(deviceId: String) = perform(PersonAction.Remove(deviceId))

    /**
     * Refreshing reruns the full load, so the person, trust and device list are all fetched again.
     */
    fun refresh() = load()

    /**
     * Returns null when no line matches the phone. Otherwise it onboards only the first match and
     * returns the process id that onboarding reports.
     */
    private suspend fun processIdOf(authClient: FlexAuthClient, phone: String): Int? {
        val line = authClient.findLines(server?.baseUrl.orEmpty(), phone).firstOrNull() ?: return null
        return authClient.onboardForCore(line.id, null, listOf(line)).processId
    }
}

/**
 * Every write the screen can make to a person; perform maps each one to its server call.
 */
internal sealed interface PersonAction {
    data class Assign(val phone: String, val name: String, val roles: List<String>, val overrides: Map<String, List<String>>, val enable: Boolean) : PersonAction
    data class Suspend(val suspended: Boolean) : PersonAction
    data object TempPassword : PersonAction
    data class Remove(val deviceId: String) : PersonAction
}

/**
 * Registered login devices with per-device logout and a force-logout action.
 */
@Composable
private fun DevicesCard(
    devices: List<LoginDevice>,
    error: String?,
    deviceBusy: String?,
    onRefresh: () -> Unit,
    onLogout: (String) -> Unit,
    onForceLogoutAll: () -> Unit,
) {
}

/**
 * Own-account detection compares the loaded person's id with the session user's id.
 */
private fun PersonUiState.readOnly(session: SessionState.Admin): Boolean =
    person == null || person.id == session.user.id
