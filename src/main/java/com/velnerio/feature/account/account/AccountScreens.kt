/*
 * Renders two account screens that share a RoleRequestsViewModel for role requests, request
 * history, account refresh and logout. Each route collects the model's state and one-off messages,
 * draws RequestCard and HistoryCard from that state, and keeps saveable flags that decide which
 * bottom sheet is open. Sheets report back through callbacks that clear their own flag and then
 * call the model or the repository. MyAccountRoute also reads the signed-in user and a
 * storage-problem flag straight from AuthRepository, and it can ask LogoutHooks for a count before
 * it confirms logout.
 */
package com.velnerio.feature.account.account

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.AuthState
import com.velnerio.core.server.model.Roles
import com.velnerio.core.server.model.User
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexGroupTitleStyle
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexRowIconStyle
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexTextButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.EditTextSheet
import com.velnerio.core.ui.components.FlexSkeletonCard
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.feature.account.LogoutHooks
import com.velnerio.feature.account.auth.AuthRules
import com.velnerio.feature.account.common.AccountText
import com.velnerio.feature.account.common.AccountPage
import kotlinx.coroutines.launch

/**
 * Account screen while the user waits for a manager to approve a role:
 * role requests, request history, an approval check and logout.
 */
@Composable
fun WaitingRoute(
    auth: AuthRepository,
    user: User,
    viewModelKey: String,
) {
    // The model is stored under viewModelKey, so callers that pass different keys get separate
    // RoleRequestsViewModel instances. The factory lambda runs only when no model exists yet under
    // that key.
    val model: RoleRequestsViewModel = viewModel(key = viewModelKey) {
        RoleRequestsViewModel(auth)
    }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes when it returns.
    val state by model.state.collectAsStateWithLifecycle()
    val snack = remember { SnackbarHostState() }
    // Saveable so an open sheet survives a configuration change.
    var pendingRole by rememberSaveable { mutableStateOf<String?>(null) }
    var confirmLogout by rememberSaveable { mutableStateOf(false) }

    // Keyed on the model, so collection restarts only if a different model instance appears.
    // showSnackbar suspends until the snackbar goes away, so messages are shown one at a time in
    // the order they arrive.
    LaunchedEffect(model) { model.messages.collect { snack.showSnackbar(it) } }

    // Refresh on resume to pick up a manager's approval.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.refreshAccount(false) }

    // A blank user name falls back to a generic member label in the title.
    AccountPage(
        title = "${user.name.ifBlank { "회원" }} 님, 가입했어요",
        onBack = null,
        snackbarHostState = snack,
        subtitle = "직원·프로로 쓰려면 신청하고 관리자 승인을 기다려 주세요.",
    ) {
        // This call has no admin check, so RequestCard alone decides whether the card appears: it
        // is hidden once every requestable role is held.
        RequestCard(
            state = state,
            heldRoles = user.roles,
            onRequest = { pendingRole = it },
        )
        HistoryCard(state)

        // This calls refreshAccount with its default argument, unlike the resume refresh, which
        // passes false. state.refreshing drives the button's loading spinner.
        FlexPrimaryButton(
            text = "승인됐는지 확인하기",
            onClick = { model.refreshAccount() },
            modifier = Modifier.fillMaxWidth(),
            loading = state.refreshing,
        )
        // The horizontal padding is the difference between the text gutter and the screen gutter.
        FlexTextButton(
            text = "로그아웃",
            onClick = { confirmLogout = true },
            contentColor = FlexColors.grey600,
            modifier = Modifier.padding(
                horizontal = FlexV3.textGutter - FlexV3.screenGutter,
            ),
        )
    }

    // The sheet stays open while pendingRole is non-null. The role is captured here, so the
    // request still goes out after the sheet's own dismiss has cleared pendingRole.
    pendingRole?.let { role ->
        RequestNoteSheet(
            role = role,
            onSend = { note -> model.request(role, note) },
            onDismiss = { pendingRole = null },
        )
    }

    if (confirmLogout) {
        // onConfirm clears the flag before calling logout, so the sheet closes whatever logout
        // then does.
        LogoutSheet(
            onConfirm = {
                confirmLogout = false
                model.logout()
            },
            onDismiss = { confirmLogout = false },
        )
    }
}

/**
 * Full account screen: account details, password and phone changes, storage
 * and phone warnings, role requests while any remain, request history and
 * logout.
 */
@Composable
fun MyAccountRoute(
    auth: AuthRepository,
    hooks: LogoutHooks? = null,
    onBack: () -> Unit,
) {
    // Without a key, the model is the default RoleRequestsViewModel of the current
    // ViewModelStoreOwner.
    val model: RoleRequestsViewModel = viewModel {
        RoleRequestsViewModel(auth)
    }
    val state by model.state.collectAsStateWithLifecycle()
    val authState by auth.state.collectAsStateWithLifecycle()
    // user is null in any auth state other than SignedIn, which makes the content show only a
    // skeleton.
    val user = (authState as? AuthState.SignedIn)?.user
    val storageProblem by auth.storageProblem.collectAsStateWithLifecycle()
    val snack = remember { SnackbarHostState() }

    var pendingRole by rememberSaveable { mutableStateOf<String?>(null) }
    var confirmLogout by rememberSaveable { mutableStateOf(false) }
    // Saved with the other sheet state so a recreated logout sheet still shows the count it was
    // opened with.
    var unsentCount by rememberSaveable { mutableStateOf(0) }
    var showPasswordSheet by rememberSaveable { mutableStateOf(false) }
    var showPhoneSheet by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    LaunchedEffect(model) { model.messages.collect { snack.showSnackbar(it) } }
    // Keyed on Unit, so this refresh runs once when the screen enters composition, not on every
    // resume as in WaitingRoute.
    LaunchedEffect(Unit) { model.refreshAccount(false) }

    AccountPage(
        title = "내 계정",
        onBack = onBack,
        snackbarHostState = snack,
    ) {
        if (user == null) {
            FlexSkeletonCard(rows = 2)
            // Ends only the AccountPage content lambda. The sheets below are still composed from
            // their own flags.
            return@AccountPage
        }

        FlexGroupCard {
            FlexMenuRow(
                title = user.name.ifBlank { "이름 없음" },
                onClick = null,
                icon3d = FlexImages.flatMember,
                iconStyle = FlexRowIconStyle.Plain,
                subtitle = AccountText.rolesText(user.roles),
            )
            FlexMenuRow(
                title = "아이디",
                onClick = null,
                trailingText = user.loginId?.ifBlank { null } ?: "-",
            )
            FlexMenuRow(
                title = "휴대폰 번호",
                onClick = null,
                trailingText = AccountText.phone(user.phone),
            )
            // The birth date and join date rows are left out whenever their formatter returns
            // null.
            AuthRules.birthDateShort(user.birthDate)?.let { birth ->
                FlexMenuRow(title = "생년월일", onClick = null, trailingText = birth)
            }
            AccountText.date(user.createdAt)?.let { date ->
                FlexMenuRow(title = "가입한 날", onClick = null, trailingText = date)
            }
        }

        FlexGroupCard(title = "로그인 정보", titleStyle = FlexGroupTitleStyle.Bold) {
            FlexMenuRow(
                title = "비밀번호 바꾸기",
                showChevron = true,
                onClick = { showPasswordSheet = true },
            )
            FlexMenuRow(
                title = "휴대폰 번호 바꾸기",
                showChevron = true,
                onClick = { showPhoneSheet = true },
            )
        }

        // storageProblem is collected from the repository, so the banner appears and disappears
        // with that flow.
        if (storageProblem) {
            InfoBanner(
                "이 휴대폰에 로그인 정보를 저장하지 못했어요. 앱을 다시 열면 다시 로그인해야 할 수 있어요.",
                tone = BannerTone.Warning,
            )
        }
        if (user.phone.isNullOrBlank()) {
            InfoBanner(
                "휴대폰 번호가 없어요. 휴대폰 번호 바꾸기에서 지금 쓰는 번호를 넣어 주세요.",
                tone = BannerTone.Warning,
            )
        }

        // Admins and accounts that already hold every requestable role get no
        // request section.
        if (!user.isAdmin && Roles.requestable.any { it !in user.roles }) {
            // For example, a non-admin who holds only "staff" still sees the card, with one row
            // for each requestable role they lack.
            RequestCard(state = state, heldRoles = user.roles, onRequest = { pendingRole = it })
        }
        HistoryCard(state)

        // The click suspends on hooks.unsentCount before opening the sheet, so the sheet appears
        // only after the count is known. With no hooks, the count is 0.
        FlexSecondaryButton(
            text = "로그아웃",
            onClick = { scope.launch { unsentCount = hooks?.unsentCount?.invoke() ?: 0; confirmLogout = true } },
            modifier = Modifier.fillMaxWidth(),
        )
    }

    pendingRole?.let { role ->
        RequestNoteSheet(
            role = role,
            onSend = { note -> model.request(role, note) },
            onDismiss = { pendingRole = null },
        )
    }

    if (showPasswordSheet) {
        // onDone clears the flag, drops focus and hides the keyboard, then shows the snackbar in a
        // coroutine from the screen's scope, so it outlives the closed sheet.
        ChangePasswordSheet(
            auth = auth,
            onDone = {
                showPasswordSheet = false
                // Close the keyboard before the confirmation snackbar.
                focusManager.clearFocus()
                keyboard?.hide()
                scope.launch { snack.showSnackbar("비밀번호를 바꿨어요") }
            },
            onDismiss = { showPasswordSheet = false },
        )
    }
    if (showPhoneSheet) {
        ChangePhoneSheet(
            auth = auth,
            onDone = {
                showPhoneSheet = false
                // Close the keyboard before the confirmation snackbar.
                focusManager.clearFocus()
                keyboard?.hide()
                scope.launch { snack.showSnackbar("휴대폰 번호를 바꿨어요") }
            },
            onDismiss = { showPhoneSheet = false },
        )
    }

    if (confirmLogout) {
        // afterLogout is passed to logout only when hooks exist; otherwise logout receives null.
        LogoutSheet(
            onConfirm = {
                confirmLogout = false
                model.logout(hooks?.afterLogout)
            },
            onDismiss = { confirmLogout = false },
            unsent = unsentCount,
        )
    }
}

@Composable
private fun RequestCard(
    state: RoleRequestsUiState,
    heldRoles: List<String>,
    onRequest: (String) -> Unit,
) {
    // Roles already held get no row; with none left the card is not shown.
    val requestable = Roles.requestable.filterNot { it in heldRoles }
    // An empty list returns before anything is composed, so no empty card is drawn.
    if (requestable.isEmpty()) return

    FlexGroupCard(title = "역할 신청", titleStyle = FlexGroupTitleStyle.Bold) {
        requestable.forEach { role ->
            val pending = state.pending(role)
            // "staff" gets the inventory icon and its own subtitle, and "pro" gets its subtitle.
            // Any other requestable role gets the member icon and no subtitle.
            FlexMenuRow(
                title = "${AccountText.asRole(role)} 신청",
                subtitle = when (role) {
                    "staff" -> "재고·계약서·스캔·AI 비서를 써요"
                    "pro" -> "담당 회원과 레슨을 관리해요"
                    else -> null
                },
                icon3d = if (role == "staff") FlexImages.flatInventory else FlexImages.flatMember,
                // A pending row, or any row while a request is being sent, is not tappable.
                onClick = if (!pending && state.sendingRole == null) {
                    { onRequest(role) }
                } else {
                    null
                },
                trailing = {
                    if (pending) {
                        // A pending role shows a status label in place of the pill, so it has no
                        // tap target at all.
                        Text(
                            text = "승인 대기",
                            color = FlexColors.orange600,
                            style = FlexV3.menuTrailing,
                        )
                    } else {
                        // The pill stays visible but is disabled while any role's request is being
                        // sent, which matches the row's null onClick.
                        FlexPillButton(
                            text = "신청",
                            onClick = { onRequest(role) },
                            style = FlexPillStyle.Blue,
                            enabled = state.sendingRole == null,
                        )
                    }
                },
            )
        }
    }
}

@Composable
private fun HistoryCard(state: RoleRequestsUiState) {
    // A failed load with nothing to list shows the error instead.
    val loadError = state.loadError
    // Branch order matters. Loading shows the skeleton even when an error exists. An error shows
    // only when there is nothing to list, so an error with existing requests still shows the list.
    // No loading, no error and no requests renders nothing.
    when {
        state.loading -> FlexSkeletonCard(rows = 1, showTitle = true)
        loadError != null && state.requests.isEmpty() -> InfoBanner(loadError, tone = BannerTone.Warning)
        state.requests.isNotEmpty() -> FlexGroupCard(title = "신청 내역") {
            // Emptiness is checked on state.requests, but the rows come from state.sorted.
            state.sorted.forEach { request ->
                FlexMenuRow(
                    title = "${AccountText.roleLabel(request.role)} 신청",
                    subtitle = listOfNotNull(
                        AccountText.date(request.createdAt),
                        request.note?.ifBlank { null },
                    ).joinToString(" · ").ifEmpty { null },
                    onClick = null,
                    trailingText = AccountText.requestStatus(request.status),
                    trailingTextColor = when (request.status) {
                        "approved" -> FlexColors.blue500
                        "rejected" -> FlexColors.grey500
                        else -> FlexColors.orange600
                    },
                )
            }
        }
    }
}

/**
 * Confirms a role request with an optional note for the manager.
 */
@Composable
private fun RequestNoteSheet(
    role: String,
    onSend: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // The field starts empty on every opening. onConfirm dismisses first and then sends, so the
    // sheet closes before the request is made. A note of only spaces becomes null, for example "
    // " trims to "" and then to null.
    EditTextSheet(
        title = "${AccountText.asRole(role)} 신청할까요?",
        subtitle = "관리자가 승인하면 바로 쓸 수 있어요. 승인 전에는 아무 권한도 생기지 않아요.",
        initialValue = "",
        placeholder = "예: 주말 오후 근무해요",
        label = "관리자에게 남길 말 (선택)",
        confirmText = "신청하기",
        onConfirm = { value ->
            onDismiss()
            // Blank means "no note", not "a note of spaces".
            onSend(value.trim().ifEmpty { null })
        },
        onDismiss = onDismiss,
    )
}

@Composable
private fun LogoutSheet(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    unsent: Int = 0,
) {
    // The message depends on the unsent count. WaitingRoute uses the default of 0.
    FlexConfirmSheet(
        title = "로그아웃할까요?",
        message = AccountText.logoutMessage(unsent),
        confirmText = "로그아웃",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
    )
}
