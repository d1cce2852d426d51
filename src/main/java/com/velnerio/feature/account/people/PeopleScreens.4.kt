/*
 * Shows one person's account page and the admin actions on it. It gets a view model keyed by the
 * user id, collects its state, and sends its one-off messages to a snackbar. Each row only sets a
 * saveable flag. The confirm sheet for that flag, drawn after the page, calls the view model and
 * then clears the flag. The temporary password sheet is driven by the view model's tempPassword
 * state instead of a flag, and it closes through dismissTempPassword.
 */
package com.velnerio.feature.account.people

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnerio.core.server.AdminRepository
import com.velnerio.core.server.ServerClient
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.feature.account.common.AccountText
import com.velnerio.feature.account.common.AccountPage

/**
 * server defaults to null. Without it, the client records section on your own page is replaced by
 * a notice.
 */
@Composable
fun PersonRoute(admin: AdminRepository, userId: String, isMe: Boolean, onBack: () -> Unit, server: ServerClient? = null) {
    // userId 가 바뀌면 VM 도 새로 만든다(같은 화면이라도 키로 구분).
    val vm = viewModel<PersonViewModel>(key = "person-$userId") { PersonViewModel(admin, userId) }
    // The state stops being collected while the lifecycle is below started, and it resumes with
    // the latest value.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // These flags survive configuration changes and saved-state restoration, so a confirm sheet
    // that was open is shown again after recreation.
    var askDeactivate by rememberSaveable { mutableStateOf(false) }
    var askAdmin by rememberSaveable { mutableStateOf(false) }
    var askTemp by rememberSaveable { mutableStateOf(false) }
    var editingInfo by rememberSaveable { mutableStateOf(false) }
    var askLogoutAll by rememberSaveable { mutableStateOf(false) }
    // The effect is keyed on vm, so collection restarts on the new view model when userId changes.
    // showSnackbar suspends until the snackbar is dismissed, so messages appear one at a time, in
    // order.
    LaunchedEffect(vm) {
        vm.messages.collect { m -> snackbar.showSnackbar(m) }
    }

    // While user is null, the title falls back to "사람", the subtitle is null and the page body is
    // empty. A blank name shows "이름 없음".
    val user = state.user
    AccountPage(
        title = user?.name?.ifBlank { "이름 없음" } ?: "사람",
        onBack = onBack,
        snackbarHostState = snackbar,
        subtitle = user?.let { AccountText.rolesText(it.roles) + if (isMe) " · 내 계정" else "" },
    ) {
        // Every row depends on a loaded user, so nothing below the header is drawn until
        // state.user arrives.
        user?.let { target ->
            Text("계정", style = MaterialTheme.typography.labelMedium, color = SoftInk)
            selectionSection(
                listOf(
                    SelectionRow(
                        title = "이름과 성향 고치기",
                        subtitle = "표시 이름 · AI 지시 · 프로필",
                        onClick = { editingInfo = true },
                        trailing = { Icon(Icons.Outlined.ChevronRight, contentDescription = null) },
                    ),
                ),
            )
            // 본인 화면일 때만 클라이언트 접속 기록을 보인다.
            if (isMe) {
                // This is a stable value check. Because server is a parameter, the smart cast lets
                // the else branch pass it as non-null.
                if (server == null) {
                    // server 가 안 들어오면 조용히 건너뛰지 않고 보이게 막는다.
                    Text(
                        "클라이언트 기록을 아직 불러올 수 없어요",
                        style = MaterialTheme.typography.labelSmall,
                        color = SoftInk,
                    )
                } else {
                    ClientsSection(server = server)
                }
            }
            Text("운영", style = MaterialTheme.typography.labelMedium, color = SoftInk)
            selectionSection(
                buildList {
                    add(
                        SelectionRow(
                            title = "임시 비밀번호 만들기",
                            subtitle = "한 번만 보여지는 인증번호를 만들어요",
                            onClick = { askTemp = true },
                            trailing = { Icon(Icons.Outlined.ChevronRight, contentDescription = null) },
                        ),
                    )
                    // While state.acting is true, this row's title changes to a progress text and
                    // the row is disabled. The suspend row and admin row below follow the same
                    // acting flag.
                    add(
                        SelectionRow(
                            title = if (state.acting) "처리하는 중이에요…" else "모든 기기에서 로그아웃",
                            subtitle = "휴대폰·PC 모두",
                            onClick = { askLogoutAll = true },
                            enabled = !state.acting,
                            trailing = { Icon(Icons.Outlined.ChevronRight, contentDescription = null) },
                        ),
                    )
                    // With suspended = true, the row reads "정지 해제" and opens the same confirm
                    // sheet in its reactivate form.
                    val kind = if (target.suspended) "정지 해제" else "정지"
                    add(
                        SelectionRow(
                            title = kind,
                            subtitle = if (target.suspended) "다시 쓸 수 있게 해요" else "바로 쓰지 못하게 해요",
                            onClick = { askDeactivate = true },
                            enabled = !state.acting,
                            trailing = { Icon(Icons.Outlined.ChevronRight, contentDescription = null) },
                        ),
                    )
                    // When the target is the last admin, the admin toggle row is left out of the
                    // list entirely.
                    if (!target.isLastAdmin) {
                        val adminTitle = if (target.admin) "관리자 내리기" else "관리자로 만들기"
                        val adminSub = if (target.admin) "평범한 행동으로 되돌려요" else "모든 권한을 가져요"
                        add(
                            SelectionRow(
                                title = adminTitle,
                                subtitle = adminSub,
                                onClick = { askAdmin = true },
                                enabled = !state.acting,
                                trailing = { Icon(Icons.Outlined.ChevronRight, contentDescription = null) },
                            ),
                        )
                    }
                },
            )
        }
    }

    if (askDeactivate) {
        // This is read from the current state each time the sheet is composed. If user is null it
        // counts as false, and the sheet shows the suspend wording.
        val suspended = user?.suspended == true
        // setActive receives the current suspended value. With suspended = true it calls
        // setActive(true) to reactivate. With false it calls setActive(false) to suspend, and only
        // that case is marked destructive.
        FlexConfirmSheet(
            body = if (suspended) "${user?.name.orEmpty()} 님의 정지를 해제할까요?" else "${user?.name.orEmpty()} 님을 정지할까요?",
            caption = if (suspended) "해제하면 다시 앱을 쓸 수 있어요." else "정지하면 바로 앱을 쓸 수 없어요. 언제든 다시 사용하게 할 수 있어요.",
            actionTitle = if (suspended) "정지 해제하기" else "정지하기",
            onConfirm = { vm.setActive(suspended); askDeactivate = false },
            onDismiss = { askDeactivate = false },
            destructive = !suspended,
        )
    }

    // 임시 비밀번호 — 모든 기기에서 로그아웃되는 변화라 직접 확인을 받는다.
    if (askTemp) {
        // The sheet is emphasized but not destructive. The password itself is shown later by the
        // state.tempPassword sheet once the view model sets it.
        FlexConfirmSheet(
            body = "${user?.name.orEmpty()} 님의 임시 비밀번호를 만들까요?",
            caption = "지금 비밀번호는 쓸 수 없게 되고, 모든 휴대폰에서 로그아웃돼요. 처음 로그인할 때 새 비밀번호로 바꿔야 해요.",
            actionTitle = "만들기",
            onConfirm = { vm.generateTempPassword(); askTemp = false },
            onDismiss = { askTemp = false },
            emphasized = true,
        )
    }

    // 이름·성향 편집 바텀시트
    if (editingInfo) {
        // If user becomes null while editingInfo is true, the sheet disappears but the flag stays
        // set. It will reopen when a user is loaded again.
        user?.let { target ->
            EditInfoSheet(
                user = target,
                saving = state.saving,
                error = state.infoError,
                saved = state.infoSaved,
                onSave = vm::saveInfo,
                onDismiss = { editingInfo = false },
            )
        }
    }

    // Confirming calls logoutEverywhere and closes the sheet right away. The result comes back as
    // a snackbar message or as a change in acting.
    if (askLogoutAll) {
        FlexConfirmSheet(
            body = "${user?.name.orEmpty()} 님을 모든 기기에서 로그아웃시킬까요?",
            caption = "휴대폰과 PC의 로그인이 모두 끝나요. 다시 쓰려면 아이디와 비밀번호로 로그인해야 해요.",
            actionTitle = "모두 로그아웃",
            onConfirm = { vm.logoutEverywhere(); askLogoutAll = false },
            onDismiss = { askLogoutAll = false },
            destructive = true,
        )
    }

    // 만들어진 임시 비밀번호를 보여 준다.
    state.tempPassword?.let { temp ->
        TempPasswordSheet(
            userName = user?.name.orEmpty(),
            temporaryPassword = temp,
            onDismiss = vm::dismissTempPassword,
        )
    }

    // 관리자로 만들기·내리기 확인. The sheet follows target.admin, like the admin row's title.
    if (askAdmin) {
        // The role argument is the negation of the current flag. With admin = true,
        // setRole("admin", false) removes the role. With false, it grants it.
        val isAdmin = user?.admin == true
        FlexConfirmSheet(
            body = if (isAdmin) "${user?.name.orEmpty()} 님을 관리자에서 내릴까요?" else "${user?.name.orEmpty()} 님을 관리자로 만들까요?",
            caption = if (isAdmin) "내리면 역할에 따른 권한만 남아요." else "관리자는 모든 권한을 가져요. 사람·권한과 AI 키도 바꿀 수 있어요.",
            actionTitle = if (isAdmin) "관리자 내리기" else "관리자로 만들기",
            onConfirm = { vm.setRole("admin", !isAdmin); askAdmin = false },
            onDismiss = { askAdmin = false },
            emphasized = true,
        )
    }
}
