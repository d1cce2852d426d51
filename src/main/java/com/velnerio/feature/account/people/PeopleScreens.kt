/*
 * Provides the admin screens for listing people and for managing one person. PeopleRoute reads
 * PeopleViewModel state and shows pending role requests and signed-up users, and it opens
 * ApproveSheet for the chosen request. PersonRoute uses a PersonViewModel keyed by user id to show
 * that user's roles, permissions, devices, temporary password, suspension and info editing. Data
 * flows one way: each view model's state flow is collected with the lifecycle, its messages flow
 * feeds a snackbar, and user events call view model methods. Each confirmation sheet is driven by
 * a saveable boolean flag, and every action helper clears that flag before it calls the view
 * model.
 */
package com.velnerio.feature.account.people

import android.content.ClipData
import android.content.ClipboardManager
import android.os.PersistableBundle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velnerio.core.server.AdminRepository
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.model.LoginDevice
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.core.server.model.User
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexGroupTitleStyle
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.components.FlexSkeletonCard
import com.velnerio.core.ui.components.FlexTextField
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.feature.account.admin.AssignProCard
import com.velnerio.feature.account.auth.AuthRules
import com.velnerio.feature.account.auth.BirthDateField
import com.velnerio.feature.account.auth.Message
import com.velnerio.feature.account.auth.PhoneField
import com.velnerio.feature.account.common.AccountPage
import com.velnerio.feature.account.common.AccountText
import com.velnerio.feature.account.common.CheckRow
import com.velnerio.feature.account.common.PermissionInfo
import com.velnerio.feature.account.common.PermissionTable
import com.velnerio.feature.account.common.SwitchRow


/**
 * Entry point for the people list. onOpenPerson receives the id of the tapped user, and admin is
 * used only to build the view model.
 */
@Composable
fun PeopleRoute(
    admin: AdminRepository,
    onBack: () -> Unit,
    onOpenPerson: (String) -> Unit,
) {
    // The factory lambda runs only when this owner has no PeopleViewModel yet, so later
    // recompositions reuse the same instance even if a different admin is passed in.
    val model: PeopleViewModel = viewModel { PeopleViewModel(admin) }
    // state is the view model's current PeopleUiState, and collection pauses while the lifecycle
    // is below STARTED.
    val state by model.state.collectAsStateWithLifecycle()
    // One snackbar host is remembered for the whole page and is shared by the page scaffold and
    // the message collector below.
    val snackbar = remember { SnackbarHostState() }
    // Holds the request whose approval sheet is open, and null means no sheet is shown. It is
    // plain remember state, so it lives only as long as this composition.
    var approving by remember { mutableStateOf<RoleRequest?>(null) }

    // Keyed on the model, so the collector starts once per view model instance. showSnackbar
    // suspends until the snackbar goes away, so messages appear one at a time and in the order
    // they were emitted.
    LaunchedEffect(model) { model.messages.collect { snackbar.showSnackbar(it) } }
    // Runs load on every ON_RESUME, including the first time the page is shown, so coming back
    // from a person page refetches the lists.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.load() }

    AccountPage(
        title = "사람·권한",
        onBack = onBack,
        snackbarHostState = snackbar,
        content = {
            routeContent(
                state = state,
                model = model,
                approvingState = approving,
                onApprovingChange = { approving = it },
                onOpenPerson = onOpenPerson,
            )
        },
    )

    // The sheet is composed after AccountPage, so it overlays the page. person can be null, in
    // which case ApproveSheet falls back to the user data carried on the request.
    approving?.let { request ->
        val user = state.userOf(request)
        // Recomputed only when the request id or the users list changes. ApproveSheet uses this
        // value only to seed its saved selection the first time it sees a given request id.
        val initial = remember(request.id, state.users) { model.approvalInitial(request) }
        // Approve and reject both call the model first and then clear approving, so the sheet
        // leaves composition. busy disables both buttons while any decision is still pending.
        ApproveSheet(
            request = request,
            person = user,
            initial = initial,
            busy = state.deciding != null,
            onApprove = { roles ->
                model.approve(request, roles)
                approving = null
            },
            onReject = {
                model.reject(request)
                approving = null
            },
            onDismiss = { approving = null },
        )
    }
}

/**
 * The people page: pending role requests (open one to approve or reject it), then everyone who
 * has signed up. [approvingState] is the request whose sheet is open.
 */
@Composable
private fun ColumnScope.routeContent(
    state: PeopleUiState,
    model: PeopleViewModel,
    approvingState: RoleRequest?,
    onApprovingChange: (RoleRequest?) -> Unit,
    onOpenPerson: (String) -> Unit,
) {
    // Skeletons appear only while nothing has loaded yet. Once users exist, a reload keeps showing
    // the old list instead of skeletons.
    if (state.loading && state.users.isEmpty()) {
        FlexSkeletonCard(rows = 2)  // 승인 대기 자리
        FlexSkeletonCard(rows = 4)  // 사람 목록 자리
    } else {
        // The error banner sits above whatever data is still held, and its retry action calls load
        // again.
        state.error?.let { InfoBanner(it, tone = BannerTone.Warning, actionText = "다시 불러오기", onAction = model::load) }

        // 승인 대기
        if (state.requests.isNotEmpty()) {
            // The title carries the request count, so three pending requests produce the title "승인
            // 대기 3".
            FlexGroupCard(title = "승인 대기 ${state.requests.size}", titleStyle = FlexGroupTitleStyle.Bold) {
                // The row and its pill both open the sheet for that request. Only the pill is
                // disabled while a decision is pending, not the row.
                state.requests.forEach { request ->
                    val who = request.user?.name?.ifBlank { null } ?: "이름 없음"
                    // The title joins the applicant name, the role label and the request suffix.
                    // The subtitle uses the note when it is not blank and otherwise the
                    // applicant's phone text.
                    FlexMenuRow(
                        title = who + " · " + AccountText.roleLabel(request.role) + " 신청",
                        subtitle = request.note?.ifBlank { null } ?: AccountText.phone(request.user?.phone),
                        icon3d = FlexImages.flatMember,
                        onClick = { onApprovingChange(request) },
                        trailing = {
                            FlexPillButton(
                                text = "보기",
                                onClick = { onApprovingChange(request) },
                                enabled = state.deciding == null,
                                style = FlexPillStyle.Blue,
                            )
                        },
                    )
                }
            }
        }

        // The empty state depends only on users, so the pending-requests card can still appear
        // above it.
        if (state.users.isEmpty()) {
            EmptyState(title = "아직 가입한 사람이 없어요", message = "앱에서 가입하면 여기에 보여요.", icon3d = FlexImages.icon3dMember)
        } else {
            // The title shows the user count, and tapping a row passes that user's id to
            // onOpenPerson.
            FlexGroupCard(title = "사람 ${state.users.size}명") {
                state.users.forEach { user ->
                    PersonRow(user = user, onClick = { onOpenPerson(user.id) })
                }
            }
        }
    }
}

/**
 * One user row, with a red trailing label when the account is suspended.
 */
@Composable
private fun PersonRow(user: User, onClick: () -> Unit) {
    // A blank name is shown as a placeholder.
    val name = user.name.ifBlank { "이름 없음" }
    // listOfNotNull drops a blank loginId and any null part. For example, loginId "kim" with roles
    // text R and phone text P gives "kim · R · P", and a blank loginId gives "R · P".
    val subtitle = listOfNotNull(user.loginId?.ifBlank { null }, AccountText.rolesText(user.roles), AccountText.phone(user.phone))
        .joinToString(" · ")
    // The chevron is always shown, and the trailing text is null unless the user is suspended.
    FlexMenuRow(
        title = name,
        subtitle = subtitle,
        icon3d = FlexImages.flatMember,
        trailingText = if (user.isSuspended) "정지됨" else null,
        trailingTextColor = FlexColors.red500,
        showChevron = true,
        onClick = onClick,
    )
}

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
    // The list of choices and the role defaults are recomputed only when the requested role
    // changes.
    val choices = remember(request.role) { PermissionTable.approvalChoices(request.role) }
    val base = remember(request.role) { PermissionTable.defaultsOf(request.role) }
    // Selection starts from the caller's initial set and is kept per request id
    val selected = rememberSaveable(request.id) { mutableStateOf(initial.toList()) }
    // Name and roles come from the loaded user when there is one, and otherwise from the snapshot
    // carried on the request.
    val name = person?.name ?: request.user?.name
    val roles = person?.roles ?: request.user?.roles.orEmpty()
    // The subtitle wording depends on whether the roles include anything other than "member".
    // Roles ["member", "staff"] give the current-roles wording, while ["member"] or an empty list
    // give the default-permissions wording.
    FlexBottomSheet(
        onDismissRequest = onDismiss,
        title = "${name.orEmpty().ifBlank { "신청한 분" }} 님을 ${AccountText.asRole(request.role)} 승인할까요?",
        subtitle = if (roles.any { it != "member" }) {
            "지금 역할: ${AccountText.rolesText(roles)}. 켤 권한을 골라 주세요. 지금 가진 권한은 켜 두었어요."
        } else {
            "켤 권한을 골라 주세요. 기본 권한은 미리 켜 두었어요."
        },
    ) {
        // weight with fill = false lets a long permission list shrink and scroll while the button
        // row below stays visible. The sheet's content scope supplies weight.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(weight = 1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = FlexSheetDefaults.horizontalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The note banner and its spacer appear only for a non-blank note.
            request.note?.takeIf { it.isNotBlank() }?.let {
                InfoBanner(text = "남긴 말: $it", tone = BannerTone.Info)
                Spacer(modifier = Modifier.height(8.dp))
            }
            // Each choice is checked when its key is in the selection. The supporting text marks
            // the key either as a default of the requested role or as granted only on approval.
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
        // The row sits outside the scrolling column, so reject and approve stay pinned under the
        // list.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = FlexSheetDefaults.horizontalPadding, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Reject goes through the sheet's hideThen with onReject and is disabled while a
            // decision is pending.
            FlexSecondaryButton(text = "거절", onClick = { this@FlexBottomSheet.hideThen(onReject) }, enabled = !busy, modifier = Modifier.weight(1f))
            // The selection is read when the button is tapped and passed as a set of permission
            // keys.
            FlexPrimaryButton(text = "승인", onClick = { this@FlexBottomSheet.hideThen { onApprove(selected.value.toSet()) } }, enabled = !busy, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Shows one person. server is optional, and without it the pro-assignment card is never shown.
 */
@Composable
fun PersonRoute(admin: AdminRepository, userId: String, isMe: Boolean, onBack: () -> Unit, server: ServerClient? = null) {
    // userId 가 바뀌면 VM 도 새로 만든다(같은 화면이라도 키로 구분).
    val vm = viewModel<PersonViewModel>(key = "person-$userId") { PersonViewModel(admin, userId) }
    // The State object is kept as well as the delegate so that RoleSwitches and PermissionSwitches
    // can read saving themselves when they compose.
    val uiState = vm.state.collectAsStateWithLifecycle()
    val state by uiState
    val snackbar = remember { SnackbarHostState() }
    // The confirmation flags use rememberSaveable, so an open confirmation survives configuration
    // changes and state restoration.
    val askDeactivate = rememberSaveable { mutableStateOf(false) }
    val askAdmin = rememberSaveable { mutableStateOf(false) }
    val askTemp = rememberSaveable { mutableStateOf(false) }
    // Controls whether the info edit sheet is shown, and it is saved the same way as the
    // confirmation flags.
    val editingInfo = rememberSaveable { mutableStateOf(false) }
    val askLogoutAll = rememberSaveable { mutableStateOf(false) }
    // Keyed on vm, so view model messages reach the snackbar through a single
    // PersonRouteSnackbarCollector per view model instance.
    LaunchedEffect(vm) {
        vm.messages.collect(PersonRouteSnackbarCollector(snackbar))
    }

    // Until the user loads, the title falls back to a generic label, there is no subtitle, and the
    // page body shows loading or the error.
    val user = state.user
    // The subtitle is the roles text, plus a "my account" suffix when isMe is true.
    AccountPage(
        title = user?.name?.ifBlank { "이름 없음" } ?: "사람",
        onBack = onBack,
        snackbarHostState = snackbar,
        subtitle = user?.let { AccountText.rolesText(it.roles) + if (isMe) " · 내 계정" else "" },
    ) {
        // return@AccountPage skips the rest of the body. When the user is missing and the page is
        // neither loading nor showing an error, the body stays empty.
        if (user == null) {
            if (state.loading) FlexSkeletonCard(rows = 3)
            else state.error?.let { InfoBanner(it, tone = BannerTone.Warning, actionText = "다시 불러오기", onAction = vm::load) }
            return@AccountPage
        }
        // The only account row sets editingInfo, which opens EditInfoSheet below.
        FlexGroupCard(title = "계정", titleStyle = FlexGroupTitleStyle.Bold) {
            FlexMenuRow(
                title = "이름·휴대폰·생년월일 고치기",
                subtitle = AccountText.phone(user.phone),
                onClick = { editingInfo.value = true },
                showChevron = true,
            )
        }
        // The role switches share askAdmin, so turning admin on asks for confirmation instead of
        // saving at once.
        FlexGroupCard(title = "역할", titleStyle = FlexGroupTitleStyle.Bold) {
            RoleSwitches(user, askAdmin, vm, uiState)
        }
        // The pro-assignment card needs a server client and a user who is not suspended.
        if (server != null && !user.isSuspended) {
            AssignProCard(server, user.phone, user.name, user.id, snackbar)
        }
        // Admins get an explanatory banner in place of per-permission switches.
        if (user.isAdmin) {
            InfoBanner("관리자는 모든 권한을 가져요. 권한을 따로 끌 수 없어요.", tone = BannerTone.Info)
        } else {
            FlexGroupCard(title = "권한", titleStyle = FlexGroupTitleStyle.Bold) {
                // The call passes the full permission table, the keys the user's roles allow, and
                // the defaults of those roles.
                PermissionSwitches(
                    PermissionTable.all, user, PermissionTable.allowedFor(user.roles),
                    PermissionTable.defaultsOf(user.roles), vm, uiState,
                )
            }
        }
        // One's own devices, temporary password and suspension are not managed from here.
        if (!isMe) {
            // null devices means they are not loaded yet. The retry and revoke handlers are action
            // objects built around vm, and revoke-all only opens a confirmation.
            DevicesCard(
                entries = state.devices,
                error = state.devicesError,
                revoking = state.deviceBusy,
                onRetry = PersonLoadDevicesAction(vm),
                onRevoke = PersonRevokeDeviceAction(vm),
                onRevokeAll = { askLogoutAll.value = true },
            )
            // The button is disabled while anything is saving or a temporary password is being
            // made, and it shows its loading state only during the latter.
            FlexSecondaryButton(
                text = "임시 비밀번호 만들기",
                onClick = { askTemp.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.saving && !state.makingTempPassword,
                loading = state.makingTempPassword,
            )
            // Suspend / reinstate.
            if (user.isSuspended) {
                // Reinstating calls the view model directly, while suspending goes through a
                // destructive confirmation first.
                FlexPrimaryButton(
                    text = "다시 사용하게 하기",
                    onClick = { vm.setSuspended(false) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.saving,
                )
            } else {
                // Tapping this only sets askDeactivate, and the suspension itself runs from the
                // confirmation sheet.
                FlexSecondaryButton(
                    text = "정지하기",
                    onClick = { askDeactivate.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.saving,
                    contentColor = FlexColors.red500,
                )
            }
        }
    }

    if (askDeactivate.value) {
        // Every confirm sheet closes itself right before calling the view model, and dismissing
        // only clears its flag. When user is null, the name becomes an empty string.
        FlexConfirmSheet(
            title = "${user?.name.orEmpty()} 님을 정지할까요?",
            message = "정지하면 바로 앱을 쓸 수 없어요. 언제든 다시 사용하게 할 수 있어요.",
            confirmText = "정지하기",
            onConfirm = { suspendAction(vm, askDeactivate) },
            onDismiss = { askDeactivate.value = false },
            destructive = true,
        )
    }

    // 임시 비밀번호 — 모든 기기에서 로그아웃되는 변화라 직접 확인을 받는다.
    if (askTemp.value) {
        // On confirm, the flag is cleared and createTempPassword is called. The result appears
        // later through state.tempPassword, which opens TempPasswordSheet.
        FlexConfirmSheet(
            title = "${user?.name.orEmpty()} 님의 임시 비밀번호를 만들까요?",
            message = "지금 비밀번호는 쓸 수 없게 되고, 모든 휴대폰에서 로그아웃돼요. 처음 로그인할 때 새 비밀번호로 바꿔야 해요.",
            confirmText = "만들기",
            onConfirm = { tempPasswordAction(vm, askTemp) },
            onDismiss = { askTemp.value = false },
        )
    }

    // 이름·휴대폰·생년월일 편집 바텀시트
    if (editingInfo.value) {
        // The edit sheet is composed only while the user is loaded. If the flag is set while user
        // is null, nothing shows and the flag stays set.
        user?.let { target ->
            EditInfoSheet(
                user = target,
                saving = state.saving,
                error = state.infoError,
                savedCount = state.infoSaved,
                onSave = vm::saveInfo,
                onDismiss = { clearInfoErrorAction(vm, editingInfo) },
            )
        }
    }

    // This confirmation is opened from the devices card's revoke-all button.
    if (askLogoutAll.value) {
        // On confirm, logoutAllAction clears the flag and then calls logoutAll.
        FlexConfirmSheet(
            title = "${user?.name.orEmpty()} 님을 모든 기기에서 로그아웃시킬까요?",
            message = "휴대폰과 PC의 로그인이 모두 끝나요. 다시 쓰려면 아이디와 비밀번호로 로그인해야 해요.",
            confirmText = "모두 로그아웃",
            onConfirm = { logoutAllAction(vm, askLogoutAll) },
            onDismiss = { askLogoutAll.value = false },
            destructive = true,
        )
    }

    // 만들어진 임시 비밀번호를 보여 준다.
    state.tempPassword?.let { temp ->
        TempPasswordSheet(
            name = user?.name.orEmpty(),
            password = temp,
            onDismiss = vm::dismissTempPassword,
        )
    }

    // 관리자로 만들기 확인
    if (askAdmin.value) {
        // This is the only path that turns admin on, through promoteToAdminAction and
        // setRole("admin", true).
        FlexConfirmSheet(
            title = "${user?.name.orEmpty()} 님을 관리자로 만들까요?",
            message = "관리자는 모든 권한을 가져요. 사람·권한과 AI 키도 바꿀 수 있어요.",
            confirmText = "관리자로 만들기",
            onConfirm = { promoteToAdminAction(vm, askAdmin) },
            onDismiss = { askAdmin.value = false },
        )
    }
}

/** 역할 — 회원은 모두에게 있어서 항상 켜져 있고 바꿀 수 없어. */
@Composable
private fun ColumnScope.RoleSwitches(
    user: User, askAdmin: MutableState<Boolean>, model: PersonViewModel,
    uiState: State<PersonUiState>,
) {
    // The member row is always on and disabled, and its toggle callback does nothing.
    SwitchRow("회원", true, {}, "모든 사람에게 있어요", enabled = false)
    // The three changeable roles appear in this fixed order. Each toggle lambda is remembered per
    // role, flag and model, so its identity stays stable across recompositions.
    listOf(
        "staff" to "재고·계약서·스캔·AI 비서",
        "pro" to "담당 회원·레슨",
        "admin" to "모든 권한, 사람·AI 설정",
    ).forEach { (role, desc) ->
        // 관리자로 올리는 건 확인창을 거쳐.
        val onToggle = remember(role, askAdmin, model) {
            { on: Boolean ->
                if (role == "admin" && on) askAdmin.value = true
                else model.setRole(role, on)
            }
        }
        // The switch position comes from hasRole, and enabled is read from uiState.value during
        // this composition.
        SwitchRow(
            title = AccountText.roleLabel(role),
            on = user.hasRole(role),
            onToggle = onToggle,
            description = desc,
            // 저장하는 동안 토글을 잠가.
            enabled = !uiState.value.saving,
        )
    }
}

/** 권한 — 켤 수 없는 권한은 필요 조건을, 나머지는 따로 바꿨는지나 역할 기본인지를 보여 줘. */
@Composable
private fun ColumnScope.PermissionSwitches(
    perms: List<PermissionInfo>, user: User, granted: Set<String>,
    defaults: Set<String>, model: PersonViewModel, uiState: State<PersonUiState>,
) {
    // Builds one switch row per permission in the order of perms.
    perms.forEach { perm ->
        val override = user.permOverrides[perm.key]
        val allowed = granted.contains(perm.key)
        // Cases are checked in order, so a disallowed key shows its requirement even when it has
        // an override. For example, an allowed key with no override that is in defaults shows the
        // role-default text, and an allowed key with no override that is not in defaults shows no
        // description.
        val description = when {
            !allowed -> PermissionTable.requirementText(perm.key)
            override == true -> "따로 켰어요"
            override == false -> "따로 껐어요"
            perm.key in defaults -> "역할 기본으로 켜져 있어요"
            else -> null
        }
        // Remembered per permission and model, so the lambda is not rebuilt on every
        // recomposition.
        val onToggle = remember(perm, model) {
            { on: Boolean -> model.setPermission(perm.key, on) }
        }
        // The switch position comes from user.has, separately from how the description was chosen.
        // The switch is locked when the key is not in granted.
        SwitchRow(
            title = perm.label,
            on = user.has(perm.key),
            onToggle = onToggle,
            description = description,
            // 켤 수 없는 권한이거나 저장하는 동안에는 잠가.
            enabled = allowed && !uiState.value.saving,
        )
    }
}

/**
 * Each action helper clears its dialog flag first, so the confirmation leaves composition, and
 * then calls the view model.
 */
private fun suspendAction(model: PersonViewModel, dlg: MutableState<Boolean>) {
    dlg.value = false
    model.setSuspended(true)
}

/**
 * Clears the temporary-password confirmation flag and requests a new temporary password.
 */
private fun tempPasswordAction(model: PersonViewModel, dlg: MutableState<Boolean>) {
    dlg.value = false
    model.createTempPassword()
}

/**
 * Used as the edit sheet's dismiss, so closing the sheet also clears any info error before the
 * next time it opens.
 */
private fun clearInfoErrorAction(model: PersonViewModel, dlg: MutableState<Boolean>) {
    dlg.value = false
    model.clearInfoError()
}

/**
 * Clears the flag and signs the user out of every device.
 */
private fun logoutAllAction(model: PersonViewModel, dlg: MutableState<Boolean>) {
    dlg.value = false
    model.logoutAll()
}

/**
 * Clears the flag and adds the admin role.
 */
private fun promoteToAdminAction(model: PersonViewModel, dlg: MutableState<Boolean>) {
    dlg.value = false
    model.setRole("admin", true)
}

/**
 * revoking holds the id of the device being revoked, "*" while revoking all devices, or null when
 * idle.
 */
@Composable
private fun DevicesCard(
    entries: List<LoginDevice>?,
    error: String?,
    revoking: String?,
    onRetry: () -> Unit,
    onRevoke: (String) -> Unit,
    onRevokeAll: () -> Unit,
) {
    // The case order matters: null entries are handled before isEmpty, which lets the later
    // branches treat entries as non-null.
    FlexGroupCard(title = "로그인한 기기", titleStyle = FlexGroupTitleStyle.Bold) {
        when {
            // While entries are unloaded, an error turns the row into a retry row, and otherwise
            // the row shows a loading text.
            entries == null -> if (error != null) {
                FlexMenuRow(
                    title = error, trailingText = "다시 불러오기", onClick = onRetry,
                )
            } else {
                FlexMenuRow(title = "불러오고 있어요", onClick = null)
            }
            // An empty loaded list gets a single informational row.
            entries.isEmpty() -> FlexMenuRow(title = "로그인한 기기가 없어요", onClick = null)
            else -> entries.forEach { device ->
                FlexMenuRow(
                    title = device.name.ifBlank { if (device.isDesktop) "PC" else "휴대폰" },
                    onClick = null,
                    subtitle = deviceLine(device),
                    trailing = if (device.loggedIn) {
                        {
                            // Only the device whose id matches revoking shows the in-progress
                            // label.
                            val label = if (revoking == device.id) "끊는 중" else "끊기"
                            // Remembered per onRevoke and device, so each pill keeps a stable
                            // click lambda.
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
    // This button is composed below the card rather than inside it.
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
 * Builds a device subtitle from its parts. For example, a desktop device with lastUsedAt 0 that is
 * still logged in gives "PC · 로그인 중", and a positive lastUsedAt that AccountText.date formats adds
 * a middle "last used" part.
 */
fun deviceLine(device: LoginDevice): String {
    val parts = mutableListOf<String>()
    parts.add(if (device.isDesktop) "PC" else "휴대폰")
    // 0 이하의 시각은 기록이 없는 걸로 보고 "마지막 사용"을 빼.
    AccountText.date(device.lastUsedAt.takeIf { it > 0 })?.let { parts.add("마지막 사용 $it") }
    parts.add(if (device.loggedIn) "로그인 중" else "로그아웃됨")
    return parts.joinToString(" · ")
}

/**
 * Edits name, phone and birth date. The fields are seeded from user only on first composition, so
 * later changes to user do not overwrite what the admin is typing.
 */
@Composable
private fun EditInfoSheet(
    user: User,
    saving: Boolean,
    error: String?,
    savedCount: Int,
    onSave: (String, String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // 필드 값은 rememberSaveable로 구성 변경 후에도 유지된다.
    var name by rememberSaveable { mutableStateOf(user.name) }
    // A null phone starts as an empty field.
    var phone by rememberSaveable { mutableStateOf(user.phone.orEmpty()) }
    // The birth date is edited as digits produced by AuthRules.
    var birth by rememberSaveable { mutableStateOf(AuthRules.birthDigitsOf(user.birthDate)) }

    // 저장 카운터가 처음 값과 달라지면 시트를 닫는다.
    val initialCount = remember { savedCount }
    // Compares against the count captured when the sheet opened. If it opens at 2 and a save
    // changes it to 3, the effect calls onDismiss, which closes the sheet.
    LaunchedEffect(savedCount) { if (savedCount != initialCount) onDismiss() }

    FlexBottomSheet(
        title = "정보 고치기",
        subtitle = "가입할 때 넣은 이름·휴대폰 번호·생년월일을 고쳐요.",
        onDismissRequest = onDismiss,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = FlexSheetDefaults.horizontalPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Every edit is cut to NAME_MAX characters, so pasted text that is too long is
            // truncated.
            FlexTextField(
                value = name,
                onValueChange = { name = it.take(AuthRules.NAME_MAX) },
                modifier = Modifier.fillMaxWidth(),
                label = "이름",
            )

            // Every edit passes through cleanPhone before it is stored.
            PhoneField(
                value = phone,
                onValueChange = { phone = AuthRules.cleanPhone(it) },
                modifier = Modifier.fillMaxWidth(),
            )

            // Every edit passes through cleanBirthDigits before it is stored.
            BirthDateField(
                value = birth,
                onValueChange = { birth = AuthRules.cleanBirthDigits(it) },
                modifier = Modifier.fillMaxWidth(),
            )

            // Shows the info error from the view model.
            Message(error)
        }

        // Passes the three field strings as they stand in name, phone, birth order, and the button
        // shows loading while saving.
        FlexPrimaryButton(
            text = "저장하기",
            onClick = { onSave(name, phone, birth) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = FlexSheetDefaults.horizontalPadding)
                .padding(top = 12.dp, bottom = 16.dp),
            enabled = !saving,
            loading = saving,
        )
    }
}

/** 임시 비밀번호를 한 번 보여 주고 복사·확인 버튼을 제공하는 시트. */
@Composable
private fun TempPasswordSheet(name: String, password: String, onDismiss: () -> Unit) {
    // Captured so the copy button can reach the clipboard service.
    val context = LocalContext.current
    // copied resets whenever the sheet leaves composition.
    var copied by remember { mutableStateOf(false) }
    FlexBottomSheet(
        onDismissRequest = onDismiss,
        title = "임시 비밀번호예요",
        subtitle = "${name.ifBlank { "그 분" }} 님에게 직접 알려 주세요. 처음 로그인하면 새 비밀번호로 바꿔요.",
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = FlexSheetDefaults.horizontalPadding)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The password is shown large, centered and letter-spaced on a rounded grey box.
            Text(
                text = password,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(FlexColors.grey100, RoundedCornerShape(16.dp))
                    .padding(vertical = 24.dp),
                color = FlexColors.grey900,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.displaySmall.copy(
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp,
                ),
            )
            Text(
                text = "이 창을 닫으면 다시 볼 수 없어요. 필요하면 새로 만들 수 있어요.",
                color = FlexColors.grey500,
                style = MaterialTheme.typography.bodySmall,
            )
            // The label switches to the copied text after the first tap.
            FlexSecondaryButton(
                text = if (copied) "복사했어요" else "복사하기",
                onClick = {
                    copyAsSensitive(context, password)
                    copied = true
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // Confirm runs onDismiss through the sheet's hideThen, and onDismiss clears the view
            // model's temporary password.
            FlexPrimaryButton(
                text = "확인",
                onClick = { this@FlexBottomSheet.hideThen(onDismiss) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** 임시 비밀번호를 클립보드에 민감 데이터로 표시해 복사한다. */
private fun copyAsSensitive(context: android.content.Context, text: String) {
    // runCatching discards any exception from the clipboard calls. The inline return exits
    // copyAsSensitive without copying when no ClipboardManager is available.
    runCatching {
        val manager = context.getSystemService(ClipboardManager::class.java) ?: return
        val clip = ClipData.newPlainText("임시 비밀번호", text)
        // The key matches ClipDescription.EXTRA_IS_SENSITIVE. On Android 13 and later, the system
        // hides the contents of clips flagged this way in its clipboard preview.
        clip.description.extras = PersistableBundle().apply {
            putBoolean("android.content.extra.IS_SENSITIVE", true)
        }
        manager.setPrimaryClip(clip)
    }
}
