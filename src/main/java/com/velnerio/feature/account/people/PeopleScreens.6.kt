package com.velnerio.feature.account.people

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.velnerio.core.server.model.LoginDevice
import com.velnerio.core.server.model.User
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexGroupTitleStyle
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.feature.account.common.AccountText
import com.velnerio.feature.account.common.PermissionInfo
import com.velnerio.feature.account.common.PermissionTable
import com.velnerio.feature.account.common.SwitchRow

/** 역할 — 회원은 모두에게 있어서 항상 켜져 있고 바꿀 수 없어. */
@Composable
private fun ColumnScope.RoleSwitches(
    user: User, savingAdmin: MutableState<Boolean>, model: PersonViewModel,
    revealed: State<PersonUiState>,
) {
    SwitchRow("회원", true, {}, "모든 사람에게 있어요", enabled = false)
    // Only turning admin on goes through the confirmation. Turning admin off, and every other
    // role, calls setRole directly.
    listOf(
        "staff" to "재고·계약서·스캔·AI 비서",
        "pro" to "담당 회원·레슨",
        "admin" to "모든 권한, 사람·AI 설정",
    ).forEach { (role, desc) ->
        // 관리자로 올리는 건 확인창을 거쳐.
        val onToggle = remember(role, savingAdmin, model) {
            { on: Boolean ->
                if (role == "admin" && on) savingAdmin.value = true
                else model.setRole(role, on)
            }
        }
        SwitchRow(
            title = AccountText.roleLabel(role),
            on = user.hasRole(role),
            onToggle = onToggle,
            description = desc,
            // 저장하는 동안 토글을 잠가.
            enabled = !revealed.value.saving,
        )
    }
}

/** 권한 — 켤 수 없는 권한은 필요 조건을, 나머지는 따로 바꿨는지나 역할 기본인지를 보여 줘. */
@Composable
private fun ColumnScope.PermissionSwitches(
    perms: List<PermissionInfo>, user: User, granted: Set<String>,
    defaults: Set<String>, model: PersonViewModel, revealed: State<PersonUiState>,
) {
    perms.forEach { perm ->
        val override = user.permOverrides[perm.key]
        // This decides whether the switch is enabled. The switch position itself comes from
        // user.has.
        val status = granted.contains(perm.key)
        // Order matters. A permission that cannot be granted shows its requirement even when it
        // has an override. An override is reported before the role default, and a granted
        // permission with neither gets no description.
        val description = when {
            !status -> PermissionTable.requirementText(perm.key)
            override == true -> "따로 켰어요"
            override == false -> "따로 껐어요"
            perm.key in defaults -> "역할 기본으로 켜져 있어요"
            else -> null
        }
        val onToggle = remember(perm, model) {
            { on: Boolean -> model.setPermission(perm.key, on) }
        }
        SwitchRow(
            title = perm.label,
            on = user.has(perm.key),
            onToggle = onToggle,
            description = description,
            // 켤 수 없는 권한이거나 저장하는 동안에는 잠가.
            enabled = status && !revealed.value.saving,
        )
    }
}

/**
 * Each of these dialog actions closes its dialog before it calls the model.
 */
private fun suspendAction(model: PersonViewModel, dlg: MutableState<Boolean>) {
    dlg.value = false
    model.setSuspended(true)
}

private fun tempPasswordAction(model: PersonViewModel, dlg: MutableState<Boolean>) {
    dlg.value = false
    model.createTempPassword()
}

private fun clearInfoErrorAction(model: PersonViewModel, dlg: MutableState<Boolean>) {
    dlg.value = false
    model.clearInfoError()
}

private fun logoutAllAction(model: PersonViewModel, dlg: MutableState<Boolean>) {
    dlg.value = false
    model.logoutAll()
}

private fun promoteToAdminAction(model: PersonViewModel, dlg: MutableState<Boolean>) {
    dlg.value = false
    model.setRole("admin", true)
}

@Composable
private fun DevicesCard(
    entries: List<LoginDevice>?,
    error: String?,
    revoking: String?,
    onRetry: () -> Unit,
    onRevoke: (String) -> Unit,
    onRevokeAll: () -> Unit,
) {
    FlexGroupCard(title = "로그인한 기기", titleStyle = FlexGroupTitleStyle.Bold) {
        when {
            // A null list means the devices have not loaded yet. If an error is present, a retry
            // row replaces the loading row.
            entries == null -> if (error != null) {
                FlexMenuRow(
                    title = error, label = "다시 불러오기", onClick = onRetry,
                )
            } else {
                FlexMenuRow(title = "불러오고 있어요", onClick = null)
            }
            entries.isEmpty() -> FlexMenuRow(title = "로그인한 기기가 없어요", onClick = null)
            else -> entries.forEach { device ->
                FlexMenuRow(
                    title = device.name.ifBlank { if (device.isDesktop) "PC" else "휴대폰" },
                    onClick = null,
                    subtitle = deviceLine(device),
                    trailing = if (device.loggedIn) {
                        {
                            // Only the row whose id matches revoking shows the in-progress label.
                            val label = if (revoking == device.id) "끊는 중" else "끊기"
                            // Keyed on the device so each row keeps its own callback with that
                            // device's id.
                            val onClick = remember(onRevoke, device) {
                                { onRevoke(device.id) }
                            }
                            // 어느 기기든 끊는 중이면 모든 끊기 버튼을 잠가.
                            FlexPillButton(
                                text = label, onClick = onClick,
                                style = FlexPillStyle.Grey,
                                enabled = revoking == null,
                            )
                        }
                    } else null,
                )
            }
        }
    }
    FlexSecondaryButton(
        text = "모든 기기에서 로그아웃",
        onClick = onRevokeAll,
        modifier = Modifier.fillMaxWidth(),
        // 끊는 중이면 잠가. "*"는 모든 기기를 끊는 중이라는 뜻이야.
        enabled = revoking == null,
        loading = revoking == "*",
    )
}

/**
 * For example, "PC · 마지막 사용 <date> · 로그인 중". A logged-out phone with lastUsedAt 0 gives "휴대폰 ·
 * 로그아웃됨".
 */
fun deviceLine(device: LoginDevice): String {
    val parts = mutableListOf<String>()
    parts.add(if (device.isDesktop) "PC" else "휴대폰")
    // 0 이하의 시각은 기록이 없는 걸로 보고 "마지막 사용"을 빼.
    AccountText.date(device.lastUsedAt.takeIf { it > 0 })?.let { parts.add("마지막 사용 $it") }
    parts.add(if (device.loggedIn) "로그인 중" else "로그아웃됨")
    return parts.joinToString(" · ")
}
