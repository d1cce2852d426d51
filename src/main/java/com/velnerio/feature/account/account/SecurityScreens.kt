/*
 * Compose screens for changing account credentials: a full-screen route that forces a new
 * password, plus bottom sheets for a voluntary password change and a phone-number change. Each
 * screen gets a view model built on the given AuthRepository and collects its state flow with
 * lifecycle awareness. Edits go to the model's change handlers, and submission goes through
 * model.submit. The submit button is enabled only when model.ready(state) is true and the state is
 * not busy. The forced route and the password sheet share PasswordFields. The sheets watch
 * state.done to call onDone, while the forced route offers logout as its only other action.
 */
package com.velnerio.feature.account.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.velnerio.core.server.AuthRepository
import com.velnerio.core.ui.components.FlexBottomActionBar
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.components.FlexTextButton
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.feature.account.auth.Message
import com.velnerio.feature.account.auth.AuthPage
import com.velnerio.feature.account.auth.PasswordField
import com.velnerio.feature.account.auth.PasswordRules
import com.velnerio.feature.account.auth.PhoneField
import com.velnerio.feature.account.auth.rememberHideKeyboard
import com.velnerio.feature.account.auth.rememberHidingClick

import kotlinx.coroutines.launch

/**
 * Full-screen route that requires a new password before the app can be used.
 * The only other way out is signing out.
 */
@Composable
fun ForcePasswordRoute(
    auth: AuthRepository,
    viewModelKey: String,
) {
    // viewModel with a key returns the instance stored under viewModelKey in the current owner, so
    // recompositions reuse it and a different key yields a separate model; forced = true is passed
    // through to the model's constructor.
    val model = viewModel(key = viewModelKey) { PasswordChangeViewModel(auth, forced = true) }
    val state by model.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // The same onSubmit is given both to the bottom button and to the confirmation field's Done
    // key, so both paths start one submission handler.
    val onSubmit = rememberHidingClick(model::submit)

    // topBar is empty, and the action bar sits in bottomBar so the button stays below the form.
    Scaffold(
        topBar = {},
        bottomBar = {
            FlexBottomActionBar(
                containerColor = FlexColors.white,
                imeAware = true,
            ) {
                // Enabled requires both model.ready(state) and not busy; while busy it shows
                // loading and cannot be pressed again.
                FlexPrimaryButton(
                    text = "비밀번호 바꾸기",
                    onClick = onSubmit,
                    modifier = Modifier.weight(1f),
                    enabled = model.ready(state) && !state.busy,
                    loading = state.busy,
                )
            }
        },
        containerColor = FlexColors.white,
        contentWindowInsets = FlexWindowInsets.systemBars,
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .consumeWindowInsets(inner),
        ) {
            // The content is padded by the Scaffold's inner insets and then consumes them, so
            // nested inset-aware layouts do not add the same system-bar space a second time.
            AuthPage(
                "새 비밀번호를\n만들어 주세요",
                "먼저 새 비밀번호로 바꿔야 해요. 바꾸면 앱을 쓸 수 있어요.",
            ) {
                PasswordFields(vm = model, state = state, onDone = onSubmit)
                // Shows whatever message the model currently holds in state.
                Message(state.message)
                // Logout is launched in the route's composition-bound scope, which is cancelled if
                // this route leaves composition.
                FlexTextButton(
                    "로그아웃",
                    onClick = { scope.launch { auth.logout() } },
                    contentColor = FlexColors.grey600,
                )
            }
        }
    }
}

/** Supplies the shared password-entry form used by forced and voluntary password changes. */
@Composable
private fun PasswordFields(
    vm: PasswordChangeViewModel,
    state: PasswordChangeUiState,
    onDone: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The current-password field appears only when the state sets needCurrent; its edits go to
        // onCurrentChange.
        if (state.needCurrent) {
            PasswordField(
                value = state.current,
                onValueChange = vm::onCurrentChange,
                modifier = Modifier.fillMaxWidth(),
                label = "지금 비밀번호",
            )
        }
        // The new-password and confirmation fields both pass newPassword = true, and each reports
        // edits to its own handler on the model.
        PasswordField(
            value = state.password,
            onValueChange = vm::onPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            label = "새 비밀번호",
            newPassword = true,
        )
        // Flags a mismatch only once the confirmation field has text.
        val mismatch = state.confirm.isNotEmpty() && state.password != state.confirm
        // The Done key runs the caller's onDone. Both the error flag and the supporting text come
        // from mismatch, so an empty confirmation shows neither.
        PasswordField(
            value = state.confirm,
            onValueChange = vm::onConfirmChange,
            modifier = Modifier.fillMaxWidth(),
            label = "새 비밀번호 확인",
            newPassword = true,
            imeAction = ImeAction.Done,
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            isError = mismatch,
            supporting = if (mismatch) "새 비밀번호가 서로 달라요" else null,
        )
        // The rule checklist shows once a new password is being typed.
        PasswordRules(
            rules = vm.rules(),
            visible = state.password.isNotEmpty(),
        )
    }
}

/**
 * Changes the password from a bottom sheet. Other phones signed in to the
 * account are signed out once the change goes through.
 */
@Composable
fun ChangePasswordSheet(
    auth: AuthRepository,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    // remember ties this model to the sheet's composition rather than to a ViewModelStore, so a
    // model is built fresh each time the sheet enters composition.
    val model = remember { PasswordChangeViewModel(auth, forced = false) }
    val state by model.state.collectAsStateWithLifecycle()
    // The effect restarts whenever state.done changes and calls onDone only when it is true; a
    // false value does nothing.
    LaunchedEffect(state.done) { if (state.done) onDone() }

    FlexBottomSheet(
        onDismissRequest = onDismiss,
        title = "비밀번호 바꾸기",
        subtitle = "바꾸면 다른 휴대폰의 로그인은 모두 끝나요.",
    ) {
        // submit is created inside the sheet's content, and the same handler serves both the
        // keyboard Done and the button.
        val submit = rememberHidingClick(model::submit)
        // Scroll the fields instead of the whole sheet and keep submit pinned
        // below, so the button never hides behind a long form.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = FlexSheetDefaults.horizontalPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PasswordFields(vm = model, state = state, onDone = submit)
            Message(state.message)
        }
        // The enable rule matches the forced route: ready and not busy.
        FlexPrimaryButton(
            text = "바꾸기",
            onClick = submit,
            enabled = model.ready(state) && !state.busy,
            loading = state.busy,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = FlexSheetDefaults.horizontalPadding)
                .padding(top = 12.dp, bottom = 16.dp),
        )
    }
}

/**
 * Changes the phone number, confirmed with the current password.
 */
@Composable
fun ChangePhoneSheet(
    auth: AuthRepository,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This model is also held by remember, so it lasts only as long as the sheet stays in
    // composition.
    val model = remember { PhoneChangeViewModel(auth) }
    val state by model.state.collectAsStateWithLifecycle()
    // Completion works the same way as in the password sheet: onDone runs when state.done becomes
    // true.
    LaunchedEffect(state.done) { if (state.done) onDone() }

    FlexBottomSheet(
        onDismissRequest = onDismiss,
        title = "휴대폰 번호 바꾸기",
        subtitle = "새 번호와 지금 비밀번호를 넣어 주세요.",
    ) {
        val hide = rememberHideKeyboard()
        val submit = rememberHidingClick(model::submit)
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = FlexSheetDefaults.horizontalPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ImeAction.Next on the phone field advances the keyboard toward the password field
            // below it.
            PhoneField(
                value = state.phone,
                onValueChange = model::onPhoneChange,
                modifier = Modifier.fillMaxWidth(),
                imeAction = ImeAction.Next,
            )
            // The Done action calls hide() and then model.submit() directly, instead of the submit
            // wrapper that the button uses.
            PasswordField(
                value = state.password,
                onValueChange = model::onPasswordChange,
                modifier = Modifier.fillMaxWidth(),
                label = "지금 비밀번호",
                imeAction = ImeAction.Done,
                keyboardActions = KeyboardActions(onDone = {
                    hide()
                    model.submit()
                }),
            )
            Message(state.message)
        }
        // The button sits outside the scrolling column, so it stays visible below the fields and
        // uses the same ready-and-not-busy rule as the other screens.
        FlexPrimaryButton(
            text = "번호 바꾸기",
            onClick = submit,
            enabled = model.ready(state) && !state.busy,
            loading = state.busy,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = FlexSheetDefaults.horizontalPadding)
                .padding(top = 12.dp, bottom = 16.dp),
        )
    }
}
