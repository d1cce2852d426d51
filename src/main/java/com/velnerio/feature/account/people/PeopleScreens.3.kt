package com.velnerio.feature.account.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.core.server.model.User
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.feature.account.common.AccountText
import com.velnerio.feature.account.common.CheckRow
import com.velnerio.feature.account.common.PermissionTable

/** 역할 신청 승인 시트 — 켤 권한을 정해 승인/거절 */
@Composable
private fun ApproveSheet(
    request: RoleRequest,
    person: User?,
    initial: Set<String>,
    busy: Boolean,
    onApprove: (Set<String>) -> Unit,
    onReject: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Choices and role defaults are recomputed only when the requested role changes.
    val choices = remember(request.role) { PermissionTable.approvalChoices(request.role) }
    val base = remember(request.role) { PermissionTable.defaultsOf(request.role) }
    // Selection starts from the caller's initial set and is kept per request id
    val selected = rememberSaveable(request.id) { mutableStateOf(initial.toList()) }
    // The passed person wins over the user embedded in the request; a missing name falls back to
    // the generic title wording.
    val name = person?.name ?: request.user?.name
    // With no roles, or only "member", the simpler supporting text is shown.
    val roles = person?.roles ?: request.user?.roles.orEmpty()
    FlexBottomSheet(
        onDismiss = onDismiss,
        title = "${name.orEmpty().ifBlank { "신청한 분" }} 님을 ${AccountText.asRole(request.role)} 승인할까요?",
        supporting = if (roles.any { it != "member" }) {
            "지금 역할: ${AccountText.rolesText(roles)}. 켤 권한을 골라 주세요. 지금 가진 권한은 켜 두었어요."
        } else {
            "켤 권한을 골라 주세요. 기본 권한은 미리 켜 두었어요."
        },
    ) {
        // Weight with fill = false lets the list shrink to its content but scroll once it outgrows
        // the sheet, so the button row below stays in view.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(weight = 1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = FlexSheetDefaults.HorizontalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null or blank note shows no banner and no spacer.
            request.note?.takeIf { it.isNotBlank() }?.let {
                InfoBanner(text = "남긴 말: $it", tone = BannerTone.Info)
                Spacer(modifier = Modifier.height(8.dp))
            }
            choices.forEach { perm ->
                CheckRow(
                    label = perm.label,
                    checked = perm.key in selected.value,
                    onCheckedChange = { on ->
                        selected.value = if (on) selected.value + perm.key else selected.value - perm.key
                    },
                    supporting = if (perm.key in base) "${AccountText.roleLabel(request.role)} 기본" else "허락할 때만",
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = FlexSheetDefaults.HorizontalPadding, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both buttons are disabled while busy, so neither action can be tapped again while
            // one is in progress.
            FlexSecondaryButton(text = "거절", onClick = { hideThen(onReject) }, enabled = !busy, modifier = Modifier.weight(1f))
            // toSet collapses any repeated keys; the set is built from the selection at tap time.
            FlexPrimaryButton(text = "승인", onClick = { hideThen { onApprove(selected.value.toSet()) } }, enabled = !busy, modifier = Modifier.weight(1f))
        }
    }
}
