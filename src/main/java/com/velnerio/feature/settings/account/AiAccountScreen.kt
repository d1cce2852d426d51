/*
 * Renders the AI account settings page and its first-run onboarding variant from one
 * AiAccountViewModel, collecting both its state flow and its one-shot event flow. The route builds
 * the view model with a saved-state handle. The screen then picks the onboarding page or the
 * settings page and, on top of either one, shows the API-key login sheet, the logout confirmation
 * and the credit error dialog while the matching state field is non-null. Taps go back to the view
 * model as method calls. Events come back as snackbar messages and as requests to clear a pasted
 * key from the clipboard, which is cleared only after a sanitized comparison with that key.
 */
package com.velnerio.feature.settings.account

import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.AiService
import com.velnerio.core.ai.CreditStatus
import com.velnerio.core.ai.ui.AiErrorDialog
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexGroupTitleStyle
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPageTitle
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexRowIconStyle
import com.velnerio.core.ui.components.FlexSkeletonCard
import com.velnerio.core.ui.components.FlexSnackbarHost
import com.velnerio.core.ui.components.FlexTextButton
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.Hairline
import com.velnerio.core.ui.components.Icon3D
import com.velnerio.core.ui.components.SuccessCheck
import com.velnerio.core.ui.components.appearAnimation
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.rememberCollapsingTitleState
import com.velnerio.core.ui.components.showFlexSnackbar
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.feature.settings.common.SettingsRowIcons
import com.velnerio.feature.settings.common.rememberNowMillis
import com.velnerio.feature.settings.common.settingsGutter
import com.velnerio.feature.grip.ui.textInset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Benefit rows for PromoContent. Row i gets appearAnimation slot 3 + i, after the icon, title and
 * subtitle in slots 0 to 2, so a fourth entry would take slot 6.
 */
private val OnboardingBenefits = listOf(
    Benefit(SettingsRowIcons.Scan, "찍기만 하면 정리돼요", "거래명세서·엑셀 화면·계약서"),
    Benefit(SettingsRowIcons.Voice, "말로 물어볼 수 있어요", "“이번 달 계약 몇 건이야?”"),
    Benefit(SettingsRowIcons.Privacy, "키는 이 휴대폰에만 저장돼요", "AI에 분석을 맡길 때만 서류를 보내요"),
)

/**
 * Entry point for both uses of the screen. The onboarding flag alone decides whether the
 * onboarding page or the settings page is drawn, and onFinishOnboarding is only wired to buttons
 * on the onboarding page.
 */
@Composable
fun AiAccountRoute(
    ai: AiService,
    onboarding: Boolean,
    onBack: () -> Unit,
    onFinishOnboarding: () -> Unit,
) {
    // The initializer lambda runs only when the current ViewModelStoreOwner has no instance yet.
    // An existing view model therefore keeps the AiService it was built with, even if a different
    // one is passed on a later composition.
    val vm: AiAccountViewModel = viewModel {
        AiAccountViewModel(ai, createSavedStateHandle())
    }
    AiAccountScreen(vm, onboarding, onBack, onFinishOnboarding)
}

/**
 * Collects state and events, then draws the page plus the overlays shared by both variants. Each
 * overlay is driven purely by a nullable state field, so closing one means the view model clearing
 * that field.
 */
@Composable
private fun AiAccountScreen(
    vm: AiAccountViewModel,
    isOnboarding: Boolean,
    onBack: () -> Unit,
    onFinishOnboarding: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val state by vm.state.collectAsStateWithLifecycle()
    val account = state.account
    val context = LocalContext.current
    // One host, created here and handed to whichever page is showing, so event messages always
    // reach the visible Scaffold.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Keyed on vm, so the collector restarts only if the view model instance changes. Each message
    // is launched in its own coroutine, so this loop never waits on a snackbar before taking the
    // next event.
    LaunchedEffect(vm) {
        vm.events.collect { event ->
            when (event) {
                is AccountEvent.Message -> showMessage(scope, snackbar, event.text)
                // The pasted key is cleared from the clipboard only if it still holds that key.
                is AccountEvent.ClearPastedKey -> {
                    // The Boolean result is ignored, so the message is shown whether or not the
                    // clipboard was actually cleared.
                    clearClipboardIfHolds(context, event.key)
                    showMessage(scope, snackbar, event.message)
                }
            }
        }
    }

    // Rotation-safe.
    var sheetProvider by rememberSaveable { mutableStateOf<AiProvider?>(null) }
    // Copies only non-null values into sheetProvider. When expandLogin(CLAUDE) runs and then
    // collapseLogin sets expandedLogin to null, sheetProvider stays CLAUDE and the sheet can
    // finish closing with open = false.
    LaunchedEffect(state.expandedLogin) {
        state.expandedLogin?.let { sheetProvider = it }
    }

    // Both branches receive the same snackbar host, and the overlays below are drawn for either
    // branch.
    if (isOnboarding) {
        OnboardingPage(
            account = account,
            snackbar = snackbar,
            // 온보딩 안에서도 동일한 로그인 시트를 쓴다.
            onConnect = { vm.expandLogin(AiProvider.CLAUDE) },
            onFinish = onFinishOnboarding,
        )
    } else {
        AccountPage(state, vm, snackbar, onBack)
    }

    // expandedLogin이 이미 사라진 경우 sheetProvider로 폴백한다.
    val displayedProvider = state.expandedLogin ?: sheetProvider
    // The sheet stays composed while displayedProvider is non-null, and open is true only for the
    // provider that is currently expanded. It leaves composition once onClosed resets
    // sheetProvider and expandedLogin is null.
    displayedProvider?.let { provider ->
        val current = account.of(provider)
        // replacing is true when the provider already has a login, and loggingIn is true while its
        // op is LOGIN. onPaste forwards null when the clipboard is empty or unreadable.
        ApiKeyLoginSheet(
            provider = provider,
            replacing = current.loggedIn,
            open = state.expandedLogin == provider,
            keyInput = vm.keyInput(provider),
            feedback = state.loginFeedback[provider],
            loggingIn = state.opOf(provider) == ProviderOp.LOGIN,
            onKeyInputChange = { vm.onKeyInputChange(provider, it) },
            onPaste = { vm.onPasted(provider, readClipboardText(context)) },
            onLogin = { vm.login(provider) },
            onCloseRequest = vm::collapseLogin,
            onClosed = {
                // 다른 제공자의 시트로 바뀌었다면 그 시트의 sheetProvider는 지우지 않는다.
                if (sheetProvider == provider) sheetProvider = null
            },
            onSwitchProvider = if (isOnboarding) {
                // 온보딩에서만 다른 제공자의 시트로 바로 전환할 수 있다.
                {
                    // Takes the first provider that differs from the one in this sheet. With two
                    // entries this toggles between them, and the expandedLogin effect then moves
                    // sheetProvider to the new provider.
                    val otherProvider = AiProvider.entries.first { it != provider }
                    vm.expandLogin(otherProvider)
                }
            } else null,
        )
    }

    // The pending object provides both the display name for the title and the vendor name for the
    // message. The sheet stays on screen as long as confirmLogout is non-null.
    state.confirmLogout?.let { pending ->
        FlexConfirmSheet(
            title = "${pending.displayName}에서\n로그아웃할까요?",
            message = "이 휴대폰에 저장된 ${pending.vendor} API 키를 지워요. 다시 쓰려면 키를 새로 입력해야 해요. 지금까지 저장한 기록은 그대로 남아요.",
            confirmText = "로그아웃",
            onConfirm = vm::confirmLogout,
            onDismiss = vm::dismissLogout,
            dismissText = "취소",
            destructive = true,
        )
    }

    // Retry clears the failure before starting a new check of the same provider. That way the
    // dialog closes first, and a new failure from the recheck can set it again.
    state.creditFailure?.let { failure ->
        AiErrorDialog(
            error = failure.error,
            onRetry = {
                vm.dismissCreditFailure()
                vm.checkCredit(failure.provider)
            },
            onDismiss = vm::dismissCreditFailure,
        )
    }
}

/**
 * Dismissing the snackbar that is currently shown lets the newest message replace it instead of
 * queueing behind it. The launch keeps the caller from suspending. No call in this file passes a
 * tone.
 */
private fun showMessage(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    message: String,
    tone: BannerTone? = null,
) {
    scope.launch {
        snackbar.currentSnackbarData?.dismiss()
        snackbar.showFlexSnackbar(message, tone)
    }
}

/**
 * The settings variant. The top bar title and divider follow the scroll, so the bar title appears
 * only once the in-page title has collapsed.
 */
@Composable
private fun AccountPage(
    state: AiAccountUiState,
    vm: AiAccountViewModel,
    snackbar: SnackbarHostState,
    onBack: () -> Unit,
) {
    val account = state.account
    // Passed down to each ProviderSection as the shared current-time reference for rendering.
    val nowMillis = rememberNowMillis()
    val scroll = rememberScrollState()
    val collapsingState = rememberCollapsingTitleState(scroll)
    val gutter = settingsGutter()
    // padding(inner) comes before consumeWindowInsets(inner), so children do not pad a second time
    // for the same system bar insets.
    Scaffold(
        topBar = {
            FlexTopBar(
                title = "AI 계정",
                onBack = onBack,
                containerColor = FlexColors.grey100,
                showDivider = collapsingState.isScrolled,
                titleVisible = collapsingState.isCollapsed,
            )
        },
        snackbarHost = { FlexSnackbarHost(snackbar) },
        containerColor = FlexColors.grey100,
        contentWindowInsets = FlexWindowInsets.systemBars,
    ) { inner ->
        Column(
            modifier = Modifier.fillMaxSize().padding(inner).consumeWindowInsets(inner).verticalScroll(scroll)
                .contentMaxWidth().padding(horizontal = gutter).padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
            horizontalAlignment = Alignment.Start,
        ) {
            FlexPageTitle(
                title = "AI 계정",
                subtitle = "서류를 읽고 질문에 답할 AI를 연결해요",
                horizontalPadding = textInset(gutter),
                trailing = { Icon3D(image = FlexImages.flatAi, size = 48.dp) },
            )

            // Skeleton placeholders are shown until the account is loaded, so no provider card
            // renders from unloaded defaults.
            if (!account.loaded) {
                FlexSkeletonCard(rows = 2, iconSize = 40.dp)
                FlexSkeletonCard(rows = 2)
            } else {
                // The same textInset(gutter) value lines captions up with the text inside the
                // cards.
                AccountCards(state, vm, nowMillis, textInset(gutter))
            }
        }
    }
}

/**
 * Order is credit warnings, then providers, active provider, quality and privacy. sectionIndex++
 * gives each card the next stagger slot: with one exhausted provider the slots are 0 to 4, and
 * with none the provider card starts at 0.
 */
@Composable
private fun AccountCards(
    state: AiAccountUiState,
    vm: AiAccountViewModel,
    nowMillis: Long,
    inset: Dp,
) {
    val account = state.account

    // Logged-in providers that ran out of credit get a warning card on top.
    // Each card takes its own appearAnimation stagger slot.
    val creditExhausted = AiProvider.entries.filter {
        // Both conditions must hold, so a logged-out provider never gets a credit warning,
        // whatever its stored credit.
        account.of(it).loggedIn && account.of(it).credit == CreditStatus.EXHAUSTED
    }
    var sectionIndex = 0
    creditExhausted.forEach { provider ->
        val running = state.opOf(provider) == ProviderOp.CREDIT
        // onSwitch goes straight to setActiveProvider, so the user can move to another provider
        // from the warning card.
        CreditWarningCard(
            provider = provider,
            account = account,
            checking = running,
            onRecheck = { vm.checkCredit(provider) },
            onSwitch = vm::setActiveProvider,
            modifier = Modifier.appearAnimation(sectionIndex++, "credit_$provider"),
        )
    }

    FlexGroupCard(
        title = "연결할 AI",
        titleStyle = FlexGroupTitleStyle.Bold,
        // 한 카드 안에서 제공자 사이에 hairline을 둔다.
        modifier = Modifier.appearAnimation(sectionIndex++, "providers"),
    ) {
        // A hairline is drawn before every provider except the first, so dividers sit only between
        // sections.
        AiProvider.entries.forEachIndexed { index, provider ->
            if (index > 0) {
                Hairline(modifier = Modifier.padding(vertical = 6.dp), startInset = FlexV3.cardPadding, endInset = FlexV3.cardPadding)
            }
            // Every provider is listed whether or not it is logged in. isActive and op are worked
            // out per provider from account and state.
            ProviderSection(
                provider = provider,
                state = account.of(provider),
                isActive = account.activeProvider == provider,
                op = state.opOf(provider),
                nowMillis = nowMillis,
                onLogin = { vm.expandLogin(provider) },
                onCheckCredit = { vm.checkCredit(provider) },
                onLogout = { vm.requestLogout(provider) },
            )
        }
    }

    // onNeedsLogin opens the same login sheet as the provider rows, through expandLogin.
    ActiveProviderCard(
        account = account,
        onSelect = vm::setActiveProvider,
        onNeedsLogin = vm::expandLogin,
        modifier = Modifier.appearAnimation(sectionIndex++, "active"),
    )

    // The caption shares one Column with QualityCard, so both animate together under a single
    // stagger slot.
    Column(modifier = Modifier.appearAnimation(sectionIndex++, "quality"), horizontalAlignment = Alignment.Start) {
        // The current quality goes in and changes go straight to setQuality, so the card shows the
        // view model's value rather than a local copy.
        QualityCard(account.quality, vm::setQuality)
        Text(
            text = "정확도를 높일수록 분석 시간이 길어지고 API 사용량이 늘어요.",
            style = MaterialTheme.typography.bodySmall,
            color = FlexColors.grey500,
            modifier = Modifier.padding(start = inset, top = 10.dp, end = inset),
        )
    }

    // Always takes the last stagger slot, after any warning cards.
    PrivacyCard(modifier = Modifier.appearAnimation(sectionIndex++, "privacy"))
}

/** First-run page: promo copy until an AI is connected, then the connected
 *  state. The CTA stays in the bottom bar while the content above switches
 *  with a fade (instant under reduced motion). */
@Composable
private fun OnboardingPage(
    account: AiAccountState,
    snackbar: SnackbarHostState,
    onConnect: () -> Unit,
    onFinish: () -> Unit,
) {
    // Requires loaded, so the promo content shows while the account is loading and the connected
    // content never flashes from unloaded data.
    val connected = account.loaded && account.anyLoggedIn
    val reduceMotion = rememberReducedMotion()
    Scaffold(
        containerColor = FlexColors.white,
        contentWindowInsets = FlexWindowInsets.systemBars,
        bottomBar = {
            // 하단 고정 CTA — 배경은 본문과 같은 흰색.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(FlexColors.white)
                    .windowInsetsPadding(FlexWindowInsets.bottom)
                    .contentMaxWidth()
                    .padding(horizontal = FlexV3.textGutter, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The Spacer takes the place of the skip button shown in the other branch.
                if (connected) {
                    FlexPrimaryButton("시작하기", onClick = onFinish, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(48.dp))
                } else {
                    // Enabled only once loaded. The skip button is always enabled and finishes
                    // onboarding without a connection.
                    FlexPrimaryButton("API 키로 연결하기", onClick = onConnect, modifier = Modifier.fillMaxWidth(), enabled = account.loaded)
                    FlexTextButton(text = "나중에 할게요", onClick = onFinish, contentColor = FlexColors.grey600)
                }
            }
        },
        snackbarHost = { FlexSnackbarHost(snackbar) },
    ) { inner ->
        AnimatedContent(
            targetState = connected,
            modifier = Modifier.fillMaxSize().padding(inner).consumeWindowInsets(inner),
            transitionSpec = {
                if (reduceMotion) {
                    // Zero-length tweens make the swap instant while keeping the same
                    // AnimatedContent structure.
                    fadeIn(tween(0)) togetherWith fadeOut(tween(0))
                } else {
                    // Incoming content fades in over 300 ms while the outgoing content fades out
                    // over 150 ms.
                    fadeIn(tween(300)) togetherWith fadeOut(tween(150))
                }
            },
            label = "onboardingState",
        ) { isConnected ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .contentMaxWidth()
                    .padding(top = 40.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Uses the lambda's isConnected rather than connected, so the outgoing content
                // keeps drawing its own state during the fade.
                if (isConnected) ConnectedContent(account) else PromoContent()
            }
        }
    }
}

/**
 * Takes stagger slots 0 to 2 for the icon, title and subtitle. The benefit rows continue from
 * there.
 */
@Composable
private fun PromoContent() {
    Column(modifier = Modifier.padding(horizontal = FlexV3.textGutter), horizontalAlignment = Alignment.Start) {
        Icon3D(
            image = FlexImages.flatAi,
            size = 96.dp,
            modifier = Modifier.appearAnimation(0, "obIcon"),
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text = "AI를 연결하면\n서류를 자동으로 읽어요",
            modifier = Modifier.semantics { heading() }.appearAnimation(1, "obTitle"),
            style = MaterialTheme.typography.headlineMedium,
            color = FlexColors.grey900,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Claude나 GPT 중 하나만 연결해도 충분해요.\n나중에 전체 › AI 계정에서 연결해도 돼요.",
            style = MaterialTheme.typography.bodyLarge,
            color = FlexColors.grey600,
            modifier = Modifier.appearAnimation(2, "obSubtitle"),
        )
    }
    // Sits outside the padded Column, so the benefit rows span the full content width instead of
    // the text gutter.
    Spacer(Modifier.height(24.dp))
    // 연속 stagger(슬롯 3,4,5) — title/subtitle에 이어진다.
    OnboardingBenefits.forEachIndexed { index, benefit ->
        FlexMenuRow(
            title = benefit.title,
            onClick = null,
            subtitle = benefit.subtitle,
            icon3d = benefit.icon3d,
            iconStyle = FlexRowIconStyle.Plain,
            modifier = Modifier.appearAnimation(3 + index, "obBenefit$index"),
        )
    }
}

/**
 * Names the provider that will be used. For example, if GPT is active but logged out and Claude is
 * logged in, Claude is named. If none is logged in, a generic sentence is shown.
 */
@Composable
private fun ConnectedContent(account: AiAccountState) {
    // The active provider if it is logged in, otherwise the first logged-in one.
    val active = account.activeProvider?.takeIf { account.of(it).loggedIn }
        ?: AiProvider.entries.firstOrNull { account.of(it).loggedIn }
    Column(modifier = Modifier.padding(horizontal = FlexV3.textGutter), horizontalAlignment = Alignment.Start) {
        // Unlike PromoContent, nothing here uses appearAnimation, so the only motion is the
        // page-level fade.
        SuccessCheck(size = 80.dp)
        Spacer(Modifier.height(20.dp))
        Text(
            text = "연결했어요",
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.headlineMedium,
            color = FlexColors.grey900,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = if (active != null) {
                "${active.displayName}로 거래명세서와 계약서를 읽을 수 있어요. 분석 정확도는 전체 › AI 계정에서 바꿀 수 있어요."
            } else {
                "거래명세서와 계약서를 읽을 수 있어요. 분석 정확도는 전체 › AI 계정에서 바꿀 수 있어요."
            },
            style = MaterialTheme.typography.bodyLarge,
            color = FlexColors.grey600,
        )
    }
}

/** Returns null when the clipboard is empty or can't be read. */
private fun readClipboardText(context: Context): String? = runCatching {
    // Any exception thrown while reading the clipboard ends up as null through getOrNull.
    val cm = context.getSystemService(ClipboardManager::class.java) ?: return@runCatching null
    val clip = cm.primaryClip ?: return@runCatching null
    // Only the first clip item is read. coerceToText turns items that are not plain text into
    // text, or yields null.
    if (clip.itemCount == 0) null else clip.getItemAt(0).coerceToText(context)?.toString()
}.getOrNull()

/** Clears the clipboard only if it still holds exactly `key`, comparing the
 *  clipboard text after [ApiKeyFormat.sanitize]. `clearPrimaryClip` needs
 *  API 28, so older versions return false.
 *
 *  Returns true only if the clipboard was actually cleared; any failure or
 *  unexpected state returns false instead of crashing. */
private fun clearClipboardIfHolds(context: Context, key: String): Boolean {
    // Build.VERSION_CODES.P is API 28.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
    return runCatching {
        val cm = context.getSystemService(ClipboardManager::class.java) ?: return@runCatching false
        val clip = cm.primaryClip ?: return@runCatching false
        if (clip.itemCount == 0) return@runCatching false
        val current = clip.getItemAt(0).coerceToText(context)?.toString() ?: return@runCatching false
        // The clipboard text is sanitized but the key from the event is not, so a match needs the
        // key to already be in sanitized form.
        if (ApiKeyFormat.sanitize(current) != key) return@runCatching false
        cm.clearPrimaryClip()
        // Exceptions thrown while checking or clearing become false through getOrDefault instead
        // of propagating into the event collector.
        true
    }.getOrDefault(false)
}
