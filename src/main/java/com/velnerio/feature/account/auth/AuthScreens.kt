/*
 * Builds the Compose screens for the setup-code, login and signup flow. AuthFlowRoute creates a
 * keyed AuthFlowViewModel, collects its AuthUiState and passes both to AuthFlowScreen. The screen
 * picks one page per AuthStep and puts that step's primary action in a fixed bottom bar through
 * bottomAction. Every page only reads the state and sends edits, submits and navigation back to
 * the view model. The view model also owns the forgot-account sheet and the busy flag. The
 * sign-out notice flag and the privacy sheet flag are local saved UI state.
 */
package com.velnerio.feature.account.auth

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.SignOutReason
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexBottomActionBar
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.components.FlexTextButton
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.Icon3D
import com.velnerio.core.ui.components.FlexTextField
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.feature.account.common.CheckRow

/** 개인정보 수집·이용 안내 항목. */
val PRIVACY_POINTS = listOf(
    "아이디, 이름, 휴대폰 번호, 생년월일을 가게 서버에 저장해요.",
    "비밀번호는 원래 값을 두지 않고, 잠근 값으로만 저장해요.",
    "생년월일은 만 14세 이상인지 확인하는 데만 써요.",
    "로그인, 회원 연결, 직원·프로 신청과 승인, AI 사용 기록에만 써요.",
    "만 14세 미만은 혼자 가입할 수 없어요.",
)

/** 설치 코드→로그인→가입 플로우 화면. */
@Composable
fun AuthFlowRoute(
    auth: AuthRepository,
    signOutReason: SignOutReason?,
    viewModelKey: String,
) {
    // viewModelKey마다 따로 VM을 만든다.
    val viewModel: AuthFlowViewModel = viewModel(key = viewModelKey) {
        // The factory runs only when the store has no view model under this key, so an existing
        // instance keeps the auth it was first built with. createSavedStateHandle hands it a
        // handle taken from the creation extras.
        AuthFlowViewModel(auth, createSavedStateHandle())
    }
    // This state is the single input for the whole screen. Collection pauses while the lifecycle
    // is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // 로그아웃 사유는 닫기 전까지, 로그인 단계에서만 보여준다.
    var noticeShown by rememberSaveable(viewModelKey) { mutableStateOf(true) }
    // 로그인·확인 단계에선 분실 안내 시트가 열려 있을 때만 뒤로가기를 가로챈다.
    BackHandler(enabled = (state.step != AuthStep.Login && state.step != AuthStep.Checking) || state.showForgot) {
        // Enabled on every signup or setup step, and on Login or Checking only while the forgot
        // sheet is showing. On Login with the sheet closed, back falls through to the next enabled
        // handler or the system. The back arrow calls the same method.
        viewModel.back()
    }
    // The notice shows only while noticeShown is true and the step is Login. Once closed, it stays
    // hidden when the flow returns to Login, because the flag is saved. A new viewModelKey
    // restarts the flag at true.
    AuthFlowScreen(
        state = state,
        viewModel = viewModel,
        signOutNotice = if (noticeShown && state.step == AuthStep.Login) signOutReason?.message else null,
        onDismissNotice = { noticeShown = false },
    )
}

@Composable
private fun AuthFlowScreen(
    state: AuthUiState,
    viewModel: AuthFlowViewModel,
    signOutNotice: String?,
    onDismissNotice: () -> Unit,
) {
    // Read once here and captured by the transition spec below.
    val reducedMotion = rememberReducedMotion()
    // Kept in the composable rather than the view model, so the privacy sheet survives rotation
    // but is not part of AuthUiState.
    var showPrivacy by rememberSaveable { mutableStateOf(false) }
    // 로그인·확인 단계엔 뒤로가기 버튼이 없다.
    val onLoginFoundation = state.step == AuthStep.Login || state.step == AuthStep.Checking
    // The white container, the system-bar insets and the bottom bar apply to every step. Only the
    // body inside AnimatedContent changes.
    Scaffold(
        containerColor = FlexColors.white,
        contentWindowInsets = FlexWindowInsets.systemBars,
        topBar = {
            FlexTopBar(
                title = "",
                onBack = if (onLoginFoundation) null else ({ viewModel.back() }),
                containerColor = FlexColors.white,
            )
        },
        // 진행 버튼은 bottomBar에 고정한다.
        bottomBar = {
            bottomAction(state, viewModel)?.let { action ->
                val onClick = rememberHidingClick(action.onClick)
                // imeAware is passed so the bar can react to the keyboard. The button spans the
                // full row through weight(1f).
                FlexBottomActionBar(containerColor = FlexColors.white, imeAware = true) {
                    // Disabled and shown as loading while state.busy is true. So the bottom button
                    // cannot start a second submit while one is running, whatever action.enabled
                    // says.
                    FlexPrimaryButton(
                        text = action.text,
                        onClick = onClick,
                        modifier = Modifier.weight(1f),
                        enabled = action.enabled && !state.busy,
                        loading = state.busy,
                    )
                }
            }
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Keyed on step only, so typing into fields never replays the fade. The outgoing page
            // stays composed for the 150 ms fade-out while the new one fades in over 220 ms. With
            // reduced motion, both run at 0 ms.
            AnimatedContent(
                targetState = state.step,
                transitionSpec = {
                    // 동작 줄이기 설정이면 즉시 전환한다.
                    if (reducedMotion) fadeIn(tween(0)) togetherWith fadeOut(tween(0))
                    else fadeIn(tween(220)) togetherWith fadeOut(tween(150))
                },
                label = "authStep",
            ) { step ->
                when (step) {
                    // 확인 중에는 스피너만 보인다.
                    AuthStep.Checking -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(Modifier.size(32.dp), color = FlexColors.blue500) }
                    // Login uses AuthPage without a title because LoginContent draws its own logo
                    // and heading inside the page column. It is a ColumnScope extension for that
                    // reason.
                    AuthStep.Login -> AuthPage {
                        LoginContent(state, viewModel, signOutNotice, onDismissNotice)
                    }
                    // The setup-code page draws its own AuthPage with a title and subtitle.
                    AuthStep.SetupCode -> SetupCodePage(state, viewModel)
                    AuthStep.SignupInfo -> SignupInfoPage(state, viewModel)
                    AuthStep.SignupId -> SignupIdPage(state, viewModel)
                    // Opening the privacy text only flips the local flag. It never touches the
                    // view model.
                    AuthStep.SignupAgree -> SignupAgreePage(state, viewModel, { showPrivacy = true })
                }
            }
        }
    }
    // Drawn after the Scaffold so the sheet sits above it. The view model decides when it shows,
    // and dismissal is reported back through dismissForgot.
    if (state.showForgot) {
        ForgotSheet(viewModel::dismissForgot)
    }
    // Closing sets the local flag back to false, and the next 내용 보기 tap reopens the sheet.
    if (showPrivacy) {
        PrivacySheet { showPrivacy = false }
    }
}

/** 단계별 하단 진행 버튼. 확인 중에는 없다. */
private fun bottomAction(state: AuthUiState, vm: AuthFlowViewModel): BottomAction? = when (state.step) {
    // Null removes the bottom bar entirely, so the spinner step has no action.
    AuthStep.Checking -> null
    // The ID must contain a non-space character, but the password only has to be non-empty, so a
    // password of spaces still enables login.
    AuthStep.Login -> BottomAction("로그인", state.loginId.isNotBlank() && state.loginPassword.isNotEmpty(), vm::submitLogin)
    // A setup code made only of spaces keeps the button disabled.
    AuthStep.SetupCode -> BottomAction("다음", state.setupCode.isNotBlank(), vm::submitSetupCode)
    // The birth field must hold exactly AuthRules.BIRTH_DIGITS characters. With one digit missing,
    // or one extra, the button stays off even when name and phone are filled.
    AuthStep.SignupInfo -> BottomAction(
        "다음",
        state.name.isNotBlank() && state.phone.isNotEmpty() && state.birthDigits.length == AuthRules.BIRTH_DIGITS,
        vm::submitInfo,
    )
    // Readiness for the ID step comes from the view model's signupIdReady, not from the fields
    // directly.
    AuthStep.SignupId -> BottomAction("다음", vm.signupIdReady(state), vm::submitSignupId)
    // Both required boxes must be checked. The label differs only by flow: setup creates the first
    // admin, any other flow signs up a member.
    AuthStep.SignupAgree -> BottomAction(
        if (state.flow == AuthFlow.Setup) "관리자 만들기" else "가입하기",
        state.agreeAge14 && state.agreePrivacy,
        vm::submitSignup,
    )
}

/** 인증 단계 공통 페이지 — 선택적 제목·부제와 본문. */
@Composable
fun AuthPage(
    title: String? = null,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxSize comes before verticalScroll, so the viewport fills the screen and the content
    // scrolls inside it. The width cap and padding then apply to the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .contentMaxWidth(560.dp)
            .padding(horizontal = 24.dp)
            .padding(top = 8.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // With title null nothing is drawn. The first child then starts at the 8 dp top padding.
        if (title != null) {
            Text(
                title,
                color = FlexColors.grey900,
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
            )
        }
        // The 8 dp spacer adds to the 12 dp column spacing on both sides. So the gap from subtitle
        // to content is 12 + 8 + 12 = 32 dp, against 12 dp between title and subtitle.
        if (subtitle != null) {
            Text(subtitle, style = MaterialTheme.typography.bodyLarge, color = FlexColors.grey600)
            Spacer(Modifier.height(8.dp))
        }
        // Called last, so page content always sits under the optional header.
        content()
    }
}

/** 에러는 경고 InfoBanner로 보인다. */
@Composable
fun Message(message: String?) {
    // Null, empty and blank all draw nothing. The state can clear an error with either null or an
    // empty string.
    if (!message.isNullOrBlank()) {
        InfoBanner(text = message, tone = BannerTone.Warning)
    }
}

// ─── 로그인 ─────────────────────────────────────────────────────────────────

@Composable
private fun ColumnScope.LoginContent(
    state: AuthUiState,
    vm: AuthFlowViewModel,
    signOutNotice: String?,
    onDismissNotice: () -> Unit,
) {
    // The keyboard is hidden before submitting from the Done key, so the bottom bar and any error
    // banner are not covered.
    val hideKeyboard = rememberHideKeyboard()
    Spacer(Modifier.height(16.dp))
    Icon3D(image = FlexImages.brandMark, contentDescription = "FLEX HELPER", size = 72.dp)
    Spacer(Modifier.height(8.dp))
    Text(
        "FLEX HELPER에\n로그인해요",
        color = FlexColors.grey900,
        style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
    )
    Spacer(Modifier.height(8.dp))
    // The banner's close action calls back up to the route, which clears the saved flag. The view
    // model state is left unchanged.
    if (signOutNotice != null) {
        InfoBanner(text = signOutNotice, tone = BannerTone.Info, actionText = "닫기", onAction = onDismissNotice)
    }
    LoginIdField(value = state.loginId, onValueChange = vm::onLoginIdChange, modifier = Modifier.fillMaxWidth())
    // Done on the password submits directly. It does not pass through the bottomAction enable
    // check.
    PasswordField(
        value = state.loginPassword,
        onValueChange = vm::onLoginPasswordChange,
        modifier = Modifier.fillMaxWidth(),
        imeAction = ImeAction.Done,
        keyboardActions = KeyboardActions(onDone = {
            hideKeyboard()
            vm.submitLogin()
        }),
    )
    // Uses the same error field as every other page, so an error from the previous step shows here
    // until the view model replaces it.
    Message(state.error)
    // Shown only after a failed setup check, and retries it through checkSetup.
    if (state.setupFailed) {
        FlexTextButton("다시 연결하기", onClick = vm::checkSetup)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Opening the forgot sheet goes through the view model, which then sets showForgot.
        FlexTextButton("아이디·비밀번호를 잊었어요", onClick = vm::showForgot, contentColor = FlexColors.grey600)
        Dot()
        // Starts the member signup path.
        FlexTextButton("회원가입", onClick = vm::startSignup)
    }
    // 설치 코드로 첫 관리자 계정을 만든다.
    if (state.setupNeeded) {
        Spacer(Modifier.height(8.dp))
        FlexGroupCard(containerColor = FlexColors.grey100) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("아직 관리자가 없어요", color = FlexColors.grey900, style = MaterialTheme.typography.titleMedium)
                Text(
                    "설치 코드로 첫 관리자 계정을 만들어요.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = FlexColors.grey600,
                )
                // Enters the setup path, whose later pages switch their wording through
                // state.flow.
                FlexSecondaryButton("첫 관리자 만들기", onClick = vm::startSetup, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun Dot() {
    // A plain text separator between the two text buttons in the centred row.
    Text("·", color = FlexColors.grey400, style = MaterialTheme.typography.bodyMedium)
}

// ─── 설치 코드 ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

@Composable
private fun SetupCodePage(state: AuthUiState, vm: AuthFlowViewModel) {
    // Remembered per page so the Done action can dismiss the keyboard before submitting.
    val hideKeyboard = rememberHideKeyboard()
    AuthPage(
        title = "설치 코드를 넣어 주세요",
        subtitle = "서버를 처음 열 때 받은 코드예요. 이 코드로 첫 관리자를 만들어요.",
    ) {
        // An ASCII keyboard is requested because the code is typed from the server's setup output.
        // Done submits the code the same way the bottom button does.
        FlexTextField(
            value = state.setupCode,
            onValueChange = vm::onSetupCodeChange,
            modifier = Modifier.fillMaxWidth(),
            label = "설치 코드",
            leadingIcon = Icons.Rounded.Key,
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Done,
            keyboardActions = KeyboardActions(onDone = {
                hideKeyboard()
                vm.submitSetupCode()
            }),
        )
        Message(state.error)
    }
}

// ─── 가입 ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

@Composable
private fun SignupInfoPage(state: AuthUiState, vm: AuthFlowViewModel) {
    val hideKeyboard = rememberHideKeyboard()
    // Setup and member signup share this page. Only the title text changes between them.
    val isSetup = state.flow == AuthFlow.Setup
    AuthPage(
        title = if (isSetup) "관리자 정보를\n넣어 주세요" else "이름과 휴대폰 번호,\n생년월일을 넣어 주세요",
        subtitle = "가게에서 회원을 찾을 때 써요. 만 14세 이상만 가입할 수 있어요.",
    ) {
        // Step bars count 1 to 3 over the info, ID and agreement pages. The setup-code page is not
        // counted.
        StepBars(current = 1)
        // The full-name content type lets autofill offer a stored name. Next moves focus on to the
        // phone field.
        FlexTextField(
            value = state.name,
            onValueChange = vm::onNameChange,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentType = ContentType.PersonFullName },
            label = "이름",
            placeholder = "홍길동",
            imeAction = ImeAction.Next,
        )
        // Next keeps focus moving down the form, and only the birth field submits.
        PhoneField(
            value = state.phone,
            onValueChange = vm::onPhoneChange,
            modifier = Modifier.fillMaxWidth(),
            imeAction = ImeAction.Next,
        )
        // Done here submits the info step, with the same checks the view model applies to the
        // bottom button.
        BirthDateField(
            value = state.birthDigits,
            onValueChange = vm::onBirthChange,
            modifier = Modifier.fillMaxWidth(),
            keyboardActions = KeyboardActions(onDone = {
                hideKeyboard()
                vm.submitInfo()
            }),
        )
        Message(state.error)
    }
}

@Composable
private fun SignupIdPage(state: AuthUiState, vm: AuthFlowViewModel) {
    val hideKeyboard = rememberHideKeyboard()
    AuthPage(title = "아이디와 비밀번호를\n만들어요") {
        StepBars(current = 2)
        // Only Taken, Invalid and Reserved mark the field red. Failed, Checking and Idle stay
        // neutral, so a failed lookup does not block the user.
        LoginIdField(
            value = state.signupLoginId,
            onValueChange = vm::onSignupLoginIdChange,
            modifier = Modifier.fillMaxWidth(),
            forSignup = true,
            isError = state.idCheck == IdCheck.Taken || state.idCheck == IdCheck.Invalid ||
                state.idCheck == IdCheck.Reserved,
            supporting = when (state.idCheck) {
                IdCheck.Available -> "쓸 수 있어요"
                IdCheck.Taken -> "이미 있어요"
                IdCheck.Checking -> "확인하고 있어요"
                IdCheck.Reserved -> "쓸 수 없는 아이디예요"
                // Prefers the specific reason from AuthRules.loginIdProblem, and falls back to a
                // generic shape message when that returns null.
                IdCheck.Invalid -> AuthRules.loginIdProblem(state.signupLoginId)
                    ?: "아이디 모양을 확인해 주세요"
                // A failed availability lookup is shown as a notice, not an error, and says the ID
                // is checked again at signup.
                IdCheck.Failed -> "지금은 확인하지 못했어요. 가입할 때 다시 확인해요."
                // Before any check, the rule problem for the current text shows. When there is
                // none, the format hint shows instead.
                IdCheck.Idle -> AuthRules.loginIdProblem(state.signupLoginId)
                    ?: "영문 소문자로 시작해서 소문자·숫자·밑줄(_) 4~20자예요."
            },
        )
        // newPassword marks the field as a new password for password managers. Unlike the confirm
        // field, it has no Done action.
        PasswordField(
            value = state.password,
            onValueChange = vm::onPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            label = "비밀번호",
            newPassword = true,
        )
        // The mismatch shows only after something is typed. For example, password abc1 with
        // confirm abc shows the error, while an empty confirm shows nothing.
        PasswordField(
            value = state.passwordConfirm,
            onValueChange = vm::onPasswordConfirmChange,
            modifier = Modifier.fillMaxWidth(),
            label = "비밀번호 확인",
            newPassword = true,
            imeAction = ImeAction.Done,
            keyboardActions = KeyboardActions(onDone = {
                hideKeyboard()
                vm.submitSignupId()
            }),
            isError = state.passwordConfirm.isNotEmpty() && state.password != state.passwordConfirm,
            supporting = if (state.passwordConfirm.isNotEmpty() && state.password != state.passwordConfirm) {
                "비밀번호가 서로 달라요"
            } else {
                // Null supporting text leaves the field without a helper line once the two values
                // match.
                null
            },
        )
        // The rule list is computed from both the password and the chosen ID, and stays hidden
        // until the password is non-empty.
        PasswordRules(AuthRules.visibleRules(state.password, state.signupLoginId), visible = state.password.isNotEmpty())
        Message(state.error)
    }
}

@Composable
private fun SignupAgreePage(state: AuthUiState, vm: AuthFlowViewModel, onShowPrivacy: () -> Unit) {
    AuthPage(
        title = "약관에 동의해 주세요",
        subtitle = if (state.flow == AuthFlow.Setup) "동의하면 첫 관리자 계정이 만들어져요." else "동의하면 회원으로 가입돼요.",
    ) {
        // This is the last of the three step bars.
        StepBars(current = 3)
        // The all-agree box is derived from the two required boxes and has no state of its own.
        // Checking it goes through setAgreeAll.
        CheckRow(
            "전체 동의",
            checked = state.agreeAge14 && state.agreePrivacy,
            onCheckedChange = vm::setAgreeAll,
            spaced = true,
        )
        // Toggling either required box also flips the all-agree box, because that box is computed
        // from both.
        CheckRow(
            "[필수] 만 14세 이상이에요",
            checked = state.agreeAge14,
            onCheckedChange = vm::setAgreeAge14,
        )
        CheckRow(
            "[필수] 개인정보 수집·이용 동의",
            checked = state.agreePrivacy,
            onCheckedChange = vm::setAgreePrivacy,
        )
        // Opens the privacy sheet through the callback from AuthFlowScreen.
        FlexTextButton("내용 보기", onClick = onShowPrivacy, contentColor = FlexColors.grey600)
        Message(state.error)
    }
}

// ─── 아이디·비밀번호 분실 ──────────────────────────────────────────────────────

@Composable
private fun ForgotSheet(onDismiss: () -> Unit) {
    // A swipe or outside tap calls onDismiss directly. The confirm button routes the same callback
    // through the sheet scope's hideThen.
    FlexBottomSheet(
        onDismissRequest = onDismiss,
        title = "아이디·비밀번호를 잊었어요",
    ) {
        // Horizontal padding comes from the sheet defaults, so the text lines up with the sheet
        // title.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = FlexSheetDefaults.horizontalPadding)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                "아이디나 비밀번호가 생각나지 않으면 가게에 말씀해 주세요. " +
                    "관리자가 아이디를 알려 드리고 임시 비밀번호를 만들어 드려요.",
                style = MaterialTheme.typography.bodyLarge,
                color = FlexColors.grey800,
            )
            FlexPrimaryButton(
                text = "확인",
                onClick = { this@FlexBottomSheet.hideThen(onDismiss) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

// ─── 개인정보 수집·이용 안내 ───────────────────────────────────────────────────

@Composable
private fun PrivacySheet(onDismiss: () -> Unit) {
    // Dismissing by any route clears the local showPrivacy flag in AuthFlowScreen.
    FlexBottomSheet(
        onDismissRequest = onDismiss,
        title = "개인정보 수집·이용",
    ) {
        // The column scrolls so the whole list and the confirm button stay reachable on short
        // screens.
        Column(
            modifier = Modifier
                .padding(horizontal = FlexSheetDefaults.horizontalPadding)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Draws one check-mark row per entry in PRIVACY_POINTS, in list order.
            PRIVACY_POINTS.forEach { Bullet(it) }
            Text(
                "안내 버전 2026-11-16",
                style = MaterialTheme.typography.bodySmall,
                color = FlexColors.grey500,
            )
            Spacer(Modifier.height(8.dp))
            // The bottom padding sits on the button itself, inside the scrolling column, so it
            // scrolls with the content.
            FlexPrimaryButton(
                text = "확인",
                onClick = { this@FlexBottomSheet.hideThen(onDismiss) },
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            )
        }
    }
}

@Composable
private fun Bullet(text: String) {
    // Top alignment plus 2 dp of icon padding lines the check mark up with the first text line
    // when an item wraps.
    Row(verticalAlignment = Alignment.Top) {
        Icon(
            imageVector = Icons.Rounded.Check,
            contentDescription = null,
            tint = FlexColors.blue500,
            modifier = Modifier.padding(top = 2.dp).size(20.dp),
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text the width left after the 20 dp icon and 10 dp gap, so long
        // items wrap instead of overflowing.
        Text(text, style = MaterialTheme.typography.bodyLarge, color = FlexColors.grey800, modifier = Modifier.weight(1f))
    }
}
