/*
 * Builds the contract review screen on ContractReviewViewModel: it collects the review state and
 * the AI account state, then shows the content for the current phase (empty while preparing, the
 * scan processing view, analysis progress, then the editable contract table). Dialogs and sheets
 * hang off rememberSaveable flags, so they survive recreation, and each one clears its own flag
 * before it acts. Every analysis request goes through requestAnalysis, which first asks for
 * confirmation when the analysis would overwrite edits. When state.savedId is set, a success
 * overlay plays and then reports the saved id and name through onSaved. A confirmed discard closes
 * the screen through onClose.
 */
package com.velnerio.feature.contract.ui.review

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.CreditStatus
import com.velnerio.core.ai.ui.AiErrorDialog
import com.velnerio.core.ai.ui.AiStatusBanner
import com.velnerio.core.scan.AnalysisProgressView
import com.velnerio.core.scan.ScanProcessingView
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.ConfirmDialog
import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.FlexBottomActionBar
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.components.FlexSnackbarHost
import com.velnerio.core.ui.components.FlexTextButton
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.IconBadge
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.PastelTone
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.feature.contract.ContractDeps
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.domain.shownChecks
import com.velnerio.feature.contract.ui.common.ContractFieldEditor
import com.velnerio.feature.contract.ui.common.ContractReviewBody
import com.velnerio.feature.contract.ui.common.ReviewCaptions
import com.velnerio.feature.contract.ui.common.SaveSuccessOverlay
import com.velnerio.feature.contract.ui.common.TableHeader
import com.velnerio.feature.contract.ui.common.ctaEnter
import com.velnerio.feature.contract.ui.common.ctaExit
import com.velnerio.feature.contract.ui.common.rememberContractReviewMode
import com.velnerio.feature.contract.ui.common.stateFade

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 결과로 채워진 검수 화면(AI 성공/실패/취소) + 직접 입력 하나로 합쳐진 표. */
@Composable
fun ContractReviewScreen(
    deps: ContractDeps,
    imagePath: String,
    onClose: () -> Unit,
    onSaved: (Long, String) -> Unit,
    onOpenAiAccount: () -> Unit,
    onOpenViewer: (String) -> Unit,
    memberAnchorContractId: Long = -1L,
) {
    // The viewModel initializer runs only when no ContractReviewViewModel exists yet for this
    // owner, so an existing instance keeps the imagePath and memberAnchorContractId it was built
    // with. createSavedStateHandle gives it a SavedStateHandle tied to this owner.
    val vm: ContractReviewViewModel = viewModel {
        ContractReviewViewModel(
            imagePath = imagePath,
            appContext = deps.appContext,
            ai = deps.ai,
            storage = deps.storage,
            repository = deps.repository,
            savedStateHandle = createSavedStateHandle(),
            memberAnchorContractId = memberAnchorContractId,
        )
    }
    // Both flows are collected only while the lifecycle is at least STARTED, so nothing here
    // recomposes from them in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    val ai by vm.aiState.collectAsStateWithLifecycle()
    // The host is remembered so queued snackbars outlive recompositions. The scope lets a snackbar
    // keep running after the effect that launched it is cancelled.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Each dialog flag uses rememberSaveable, so an open sheet or dialog reopens after a
    // configuration change.
    var confirmClose by rememberSaveable { mutableStateOf(false) }
    // Stores the provider's name rather than the enum. Null means no dialog is shown, and
    // ANY_PROVIDER means the analysis was asked for without choosing a provider.
    var confirmReanalyze by rememberSaveable { mutableStateOf<String?>(null) }
    var showAiErrorDialog by rememberSaveable { mutableStateOf(false) }
    var showAiPicker by rememberSaveable { mutableStateOf(false) }
    // The field being edited. It is a ContractField enum entry, so it can be written to the saved
    // state. Null hides the editor.
    var editingField by rememberSaveable { mutableStateOf<ContractField?>(null) }
    val reviewMode = rememberContractReviewMode()

    // Through these wrappers the effects and the overlay callback always call the newest lambdas,
    // without restarting when the caller passes new instances.
    val latestOnSaved by rememberUpdatedState(onSaved)
    val latestOnClose by rememberUpdatedState(onClose)
    val reduceMotion = rememberReducedMotion()

    // 버리기가 확정되면 화면을 닫는다.
    LaunchedEffect(state.discarded) {
        // The effect is keyed on discarded, so it runs once when the flag flips to true and does
        // nothing on the initial false.
        if (state.discarded) latestOnClose()
    }

    // 메시지는 소비한 뒤 스낵바로 한 번 보여 준다.
    LaunchedEffect(state.message) {
        // A null message ends the effect at once, so clearing the message does not show an empty
        // snackbar.
        val message = state.message ?: return@LaunchedEffect
        // Consuming sets the message back, which changes the key and cancels this effect. That is
        // also why the same text is not shown again after recomposition.
        vm.consumeMessage()
        // The snackbar is launched in the composition scope, not in the effect. Because
        // showSnackbar suspends until dismissed, it would otherwise be cancelled by the consume
        // call just above.
        scope.launch { snackbar.showSnackbar(message) }
    }

    // Ready is the only phase with the table, title, delete action and bottom buttons.
    val readyPhase = state.phase == ReviewPhase.Ready

    // 저장 전에는 뒤로가기 대신 삭제 확인을 띄운다.
    BackHandler(!state.discarded && state.savedId == null) {
        // Active only before saving and discarding. After a save, the empty handler that follows
        // swallows back presses while the overlay plays.
        confirmClose = true
    }
    // 저장 완료 오버레이가 떠 있는 동안에는 뒤로가기를 막는다.
    BackHandler(state.savedId != null) {}

    // This one animated colour is shared by the top bar, the bottom bar and the Scaffold, so they
    // change together: grey100 in Ready and white otherwise. It switches instantly under reduced
    // motion and over 220 ms otherwise.
    val pageColor by animateColorAsState(
        targetValue = if (readyPhase) FlexColors.grey100 else FlexColors.white,
        animationSpec = if (reduceMotion) snap() else tween(220),
        label = "reviewPage",
    )

    /** 편집 내용을 덮어쓰게 되는 분석이면 먼저 확인을 받는다. */
    fun requestAnalysis(provider: AiProvider?) {
        // When nothing would be lost, the analysis starts at once without a dialog.
        if (state.wouldLoseEdits) {
            // Null becomes ANY_PROVIDER because null already means the dialog is closed. On
            // confirm, the name is looked up in AiProvider.entries, and a name that matches no
            // entry is passed on as null.
            confirmReanalyze = provider?.name ?: ANY_PROVIDER
            return
        }
        vm.analyze(provider)
    }

    // 로그인한 AI가 없으면 계정 안내, 하나면 바로 분석, 여럿이면 고르는 시트를 띄운다.
    fun onReanalyzeClick() {
        // Logged-in providers, in enum declaration order. With exactly one, for example, analysis
        // goes straight to it with no picker.
        val loggedIn = AiProvider.entries.filter { ai.of(it).loggedIn }
        if (loggedIn.isEmpty()) {
            showAiErrorDialog = true
            return
        }
        if (loggedIn.size == 1) {
            requestAnalysis(loggedIn.first())
            return
        }
        showAiPicker = true
    }

    // The Box lets SaveSuccessOverlay draw on top of the whole Scaffold, bars included.
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                FlexTopBar(
                    title = if (readyPhase) "계약서 확인" else "",
                    subtitle = when {
                        // Before Ready the bar shows no subtitle. After that it says whether an AI
                        // provider filled the table or the user is entering it by hand.
                        !readyPhase -> null
                        state.aiProvider != null -> "AI로 읽었어요"
                        else -> "직접 입력"
                    },
                    onBack = { confirmClose = true },
                    containerColor = pageColor,
                    actions = {
                        if (readyPhase) {
                            // The delete icon opens the same discard sheet as the back button and
                            // back arrow.
                            FlexIconButton(Icons.Rounded.DeleteOutline, "스캔 삭제", onClick = { confirmClose = true })
                        }
                    },
                )
            },
            bottomBar = {
                AnimatedVisibility(
                    visible = readyPhase && state.savedId == null,
                    enter = ctaEnter(reduceMotion),
                    exit = ctaExit(reduceMotion),
                    label = "reviewCta",
                ) {
                    // Shown only in Ready before a save, so the buttons slide away while the
                    // success overlay is up.
                    FlexBottomActionBar(
                        containerColor = pageColor,
                    ) {
                        // The label depends on whether an analysis already ran. Analysis needs the
                        // scan image, so the button is disabled without one and also while saving.
                        FlexSecondaryButton(
                            text = if (state.analyzed) "다시 분석" else "AI로 분석",
                            onClick = ::onReanalyzeClick,
                            modifier = Modifier.weight(1f),
                            icon = Icons.Rounded.AutoAwesome,
                            enabled = state.imageAvailable && !state.saving,
                        )
                        // With weights 1.4 and 1, the save button takes 1.4/2.4 of the row, about
                        // 58 percent.
                        FlexPrimaryButton(
                            text = "저장",
                            onClick = vm::save,
                            modifier = Modifier.weight(1.4f),
                            loading = state.saving,
                        )
                    }
                }
            },
            snackbarHost = { FlexSnackbarHost(hostState = snackbar) },
            containerColor = pageColor,
            contentWindowInsets = FlexWindowInsets.systemBars,
        ) { innerPadding ->
            AnimatedContent(
                targetState = state.phase,
                transitionSpec = { stateFade(reduceMotion) },
                label = "reviewPhase",
            ) { phase ->
                when (phase) {
                    // 보여 줄 내용이 아직 없는 단계는 빈 화면으로 둔다.
                    ReviewPhase.Preparing -> Box(Modifier.fillMaxSize())
                    // Shows the original and cleaned images as they are processed. onFinished
                    // tells the view model that the processing animation is done.
                    ReviewPhase.Processing -> ScanProcessingView(
                        originalPath = state.imagePath,
                        cleanPath = state.cleanPath,
                        phase = state.processing,
                        modifier = Modifier.padding(innerPadding),
                        onFinished = vm::onProcessingFinished,
                    )
                    // Cancelling from here goes through cancelAnalysis, which can lead to the
                    // Cancelled notice in Ready.
                    ReviewPhase.Analyzing -> AnalyzingContent(
                        state = state,
                        onCancel = { vm.cancelAnalysis() },
                        modifier = Modifier.padding(innerPadding),
                    )
                    ReviewPhase.Ready -> {
                        // Editing is disabled while saving and after a save. Field taps open the
                        // editor dialog below rather than editing in place.
                        ContractReviewBody(
                            mode = reviewMode.mode,
                            onModeChange = reviewMode::select,
                            imagePath = state.imagePath,
                            imageAvailable = state.imageAvailable,
                            onOpenViewer = {
                                // 이미지가 있을 때만 뷰어를 연다.
                                if (state.imageAvailable) onOpenViewer(imagePath)
                            },
                            innerPadding = innerPadding,
                            draft = state.draft,
                            needsCheck = shownChecks(state.needsCheck, saved = state.savedId != null),
                            hints = state.hints,
                            regions = state.regions,
                            enabled = !state.saving && state.savedId == null,
                            onEditField = { editingField = it },
                            onConfirmField = vm::confirm,
                            onRegionChange = vm::setRegion,
                            notices = {
                                AiStatusBanner(ai, onOpenAiAccount)
                                ReviewNotices(
                                    state = state,
                                    aiLoggedIn = ai.anyLoggedIn,
                                    onAnalyzeNow = { requestAnalysis(null) },
                                    onRetry = ::onReanalyzeClick,
                                )
                            },
                            header = {
                                    TableHeader(
                                        title = "계약 내용",
                                        caption = ReviewCaptions.caption(
                                            mode = reviewMode.mode,
                                            hasNeedsCheck = shownChecks(state.needsCheck, saved = state.savedId != null).isNotEmpty(),
                                        ),
                                        trailing = {
                                            val count = state.needsCheck.size
                                            if (shownChecks(state.needsCheck, saved = state.savedId != null).isNotEmpty()) {
                                                // Badge precedence: a warning when checks are still
                                                // shown, otherwise success if an analysis ran,
                                                // otherwise the manual-entry badge. The warning
                                                // count comes from state.needsCheck.size.
                                                FlexBadge("확인 필요 ${count}개", tone = BannerTone.Warning)
                                            } else if (state.analyzed) {
                                                FlexBadge("모두 읽었어요", tone = BannerTone.Success)
                                            } else {
                                                FlexBadge("직접 입력", tone = BannerTone.Info)
                                            }
                                        },
                                    )
                                        },
                        )
                    }
                }
            }
        }

        // onFinished reads savedId again when the overlay ends and passes an empty name when
        // savedName is null. The subtitle appears only for a non-blank name.
        SaveSuccessOverlay(
            visible = state.savedId != null,
            onFinished = {
                val id = state.savedId
                if (id != null) latestOnSaved(id, state.savedName.orEmpty())
            },
            subtitle = state.savedName?.takeIf { it.isNotBlank() }?.let { "${it} 님의 계약서를 보관했어요" },
        )
    }

    // Applying an edit and dismissing both clear editingField, so the editor closes either way.
    editingField?.let { field ->
        ContractFieldEditor(
            field = field,
            draft = state.draft,
            onEdit = { edit -> vm.edit(edit); editingField = null },
            onDismiss = { editingField = null },
        )
    }

    // 로그인한 AI가 둘 이상일 때만 시트가 뜬다 — 하나면 프로바이더를 고를 일이 없다.
    if (showAiPicker) {
        // Picking a provider closes the sheet before requestAnalysis, which may then open the
        // overwrite confirmation in its place.
        ProviderSheet(
            state = ai,
            reanalyze = state.analyzed,
            onPick = { provider -> showAiPicker = false; requestAnalysis(provider) },
            onOpenAccount = { showAiPicker = false; onOpenAiAccount() },
            onDismiss = { showAiPicker = false },
        )
    }

    if (confirmClose) {
        // The message warns about losing entered content only when the user typed something or an
        // analysis ran. Otherwise only the scan image is mentioned.
        val unsaved = state.hasUserInput || state.analyzed
        FlexConfirmSheet(
            title = "스캔을 삭제할까요?",
            message = if (unsaved) "저장하지 않은 스캔 이미지와 지금까지의 내용이 모두 삭제돼요."
            else "저장하지 않은 스캔 이미지가 삭제돼요.",
            confirmText = "삭제하고 나가기",
            onConfirm = { confirmClose = false; vm.discard() },
            onDismiss = { confirmClose = false },
            destructive = true,
            dismissText = "계속 확인하기",
        )
    }

    // Confirming clears the flag first and then turns the stored name back into a provider. The
    // wording changes when a previous analysis would be replaced.
    confirmReanalyze?.let { name ->
        ConfirmDialog(
            title = if (state.analyzed) "다시 분석할까요?" else "AI로 분석할까요?",
            message = if (state.analyzed) "직접 고친 내용은 새 분석 결과로 바뀌어요."
            else "직접 입력한 내용은 AI 분석 결과로 바뀌어요.",
            confirmText = if (state.analyzed) "다시 분석" else "분석하기",
            onConfirm = {
                confirmReanalyze = null
                vm.analyze(AiProvider.entries.firstOrNull { it.name == name })
            },
            onDismiss = { confirmReanalyze = null },
            icon = Icons.Rounded.AutoAwesome,
        )
    }

    // Reached from onReanalyzeClick when no provider is logged in. It only points to the account
    // screen and never starts an analysis.
    if (showAiErrorDialog) {
        ConfirmDialog(
            title = "AI 계정이 필요해요",
            message = "AI로 계약서를 읽으려면 Claude 또는 GPT API 키로 로그인해 주세요. " +
                "로그인하지 않아도 직접 입력해서 저장할 수 있어요.",
            confirmText = "AI 계정 열기",
            onConfirm = { showAiErrorDialog = false; onOpenAiAccount() },
            onDismiss = { showAiErrorDialog = false },
            dismissText = "닫기",
        )
    }

    // 에러에 프로바이더가 없으면 분석에 쓴 프로바이더, 그것도 없으면 활성 프로바이더로 정한다.
    state.aiError?.let { error ->
        val provider = error.provider ?: state.analysisProvider ?: ai.activeProvider
        // Retry and the alternative both dismiss the error before starting a new analysis, so the
        // dialog does not stay on top of the progress view. No alternative is offered when no
        // provider could be resolved.
        AiErrorDialog(
            error = error,
            onDismiss = vm::dismissAiError,
            onRetry = { vm.dismissAiError(); vm.analyze(provider) },
            alternative = provider?.let { ai.alternativeTo(it) },
            onAlternative = { vm.dismissAiError(); vm.analyze(it) },
            onOpenAccount = { vm.dismissAiError(); onOpenAiAccount() },
        )
    }
}

/**
 * A sentinel name used by confirmReanalyze to mean "analyze with no chosen provider".
 */
private const val ANY_PROVIDER = "ANY"

/**
 * Shows the analysis progress view with a per-second elapsed-time caption on step 1, counted from
 * state.analysisStartedAt, and forwards cancel to the caller.
 */
@Composable
private fun AnalyzingContent(
    state: ReviewUiState,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Not saved across recreation. The effect recomputes it from the start timestamp within a
    // second anyway.
    var elapsedSeconds by remember { mutableIntStateOf(0) }
    // 분석 시작 시각이 바뀌면 경과 시간을 새로 센다. 시작 시각이 없으면 0으로 둔다.
    LaunchedEffect(state.analysisStartedAt) {
        // The loop recomputes from the wall clock rather than incrementing, so pauses cannot make
        // it drift. For example, a start 65,400 ms ago gives 65. It stops when the start time
        // changes or the view leaves composition.
        while (true) {
            elapsedSeconds = if (state.analysisStartedAt <= 0L) 0
                             else ((System.currentTimeMillis() - state.analysisStartedAt) / 1000L).toInt()
            delay(1000L)
        }
    }
    // The caption appears only on step 1 after at least one whole second. At 0 seconds, or on any
    // other step, no caption is passed.
    val elapsedLabel = elapsedSeconds.takeIf { state.step == 1 && it > 0 }?.let { "${it}초" }
    AnalysisProgressView(
        currentStep = state.step,
        onCancel = onCancel,
        modifier = modifier,
        title = "AI가 계약서를 읽고 있어요",
        subtitle = "AI가 손글씨와 체크 표시까지 확인하고 있어요. 1분 정도 걸릴 수 있어요.",
        activeStepCaption = elapsedLabel,
    )
}

/**
 * Stacks at most one banner chosen from state.notice and, below it, a warning when an analyzed
 * scan does not look like a contract.
 */
@Composable
private fun ReviewNotices(
    state: ReviewUiState,
    aiLoggedIn: Boolean,
    onAnalyzeNow: () -> Unit,
    onRetry: () -> Unit,
) {
    Column {
        when (state.notice) {
            ReviewNotice.NoAi -> {
                // Once an account is connected, the no-AI notice gains an action that runs the
                // analysis without choosing a provider.
                if (aiLoggedIn) {
                    InfoBanner(
                        text = "AI 계정이 연결됐어요. 지금 분석하면 표를 자동으로 채워 줘요.",
                        title = "AI로 읽을 수 있어요",
                        tone = BannerTone.Info,
                        actionText = "AI로 분석",
                        onAction = onAnalyzeNow,
                    )
                } else {
                    InfoBanner(
                        text = "AI 없이도 저장할 수 있어요. 스캔을 보면서 표의 항목을 눌러 입력해 주세요.",
                        tone = BannerTone.Info,
                    )
                }
            }
            ReviewNotice.Cancelled -> InfoBanner(
                text = "분석을 멈췄어요. 직접 입력하거나 아래 '다시 분석'으로 다시 읽을 수 있어요.",
                tone = BannerTone.Info,
            )
            ReviewNotice.Failed -> InfoBanner(
                text = "직접 입력해서 저장하거나 다시 분석해 주세요.",
                title = "AI 분석에 실패했어요",
                tone = BannerTone.Warning,
                actionText = "다시 분석",
                onAction = onRetry,
            )
            ReviewNotice.ImageMissing -> InfoBanner(
                text = "이미지 없이 내용만 저장돼요. 필요하면 삭제하고 다시 스캔해 주세요.",
                title = "스캔 이미지를 찾을 수 없어요",
                tone = BannerTone.Error,
            )
            // No notice; only the contract warning below can appear.
            null -> Unit
        }
        // 분석 결과가 계약서처럼 보이지 않으면 경고한다.
        if (state.analyzed && !state.looksLikeContract) {
            // The top gap is added only when a notice banner sits above, so a lone warning stays
            // flush.
            InfoBanner(
                text = "입회신청서가 아닌 것 같아요. 다른 서류라면 삭제하고 다시 스캔해 주세요.",
                modifier = Modifier.padding(top = if (state.notice != null) 12.dp else 0.dp),
                tone = BannerTone.Warning,
                title = "계약서가 맞나요?",
            )
        }
    }
}

/**
 * A bottom sheet listing state.offeredProviders as tappable rows, plus a button that opens AI
 * account settings. Both actions hide the sheet before calling back.
 */
@Composable
private fun ProviderSheet(
    state: AiAccountState,
    /** 이미 분석한 표를 다시 읽는 경우 — 덮어쓰여 바뀌는 내용이 있다고 다르게 말한다. */
    reanalyze: Boolean,
    onPick: (AiProvider) -> Unit,
    onOpenAccount: () -> Unit,
    onDismiss: () -> Unit,
) {
    FlexBottomSheet(
        title = if (reanalyze) "어느 AI로 다시 읽을까요?" else "어느 AI로 읽을까요?",
        subtitle = if (reanalyze) "같은 스캔(보정본)을 다시 읽어요. 지금 입력된 값은 새 결과로 바뀌어요."
        else "보정한 스캔을 읽어 표를 채워요.",
        onDismissRequest = onDismiss,
    ) {
        Column(Modifier.padding(horizontal = 12.dp)) {
            // Each row hides the sheet and then calls onPick with its provider. Rows for providers
            // that are not logged in are disabled in ProviderRow.
            state.offeredProviders.forEach { provider ->
                ProviderRow(
                    state = state,
                    provider = provider,
                    onClick = { this@FlexBottomSheet.hideThen { onPick(provider) } },
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // Labelled "AI 설정" in server mode and "AI 계정 관리" otherwise. Either way it hides the sheet
        // before opening the account screen.
        FlexTextButton(
            text = if (state.serverMode) "AI 설정" else "AI 계정 관리",
            onClick = { hideThen(onOpenAccount) },
            modifier = Modifier.padding(horizontal = FlexSheetDefaults.horizontalPadding - 12.dp),
        )
    }
}

@Composable
private fun ProviderRow(state: AiAccountState, provider: AiProvider, onClick: () -> Unit) {
    // One row per provider, showing its login, key and credit status. The row is clickable only
    // when logged in.
    val providerState = state.of(provider)
    val ok = providerState.loggedIn
    // A provider counts as active only when it is logged in and is the account's active provider,
    // so a logged-out active provider gets no highlight.
    val isActive = ok && state.activeProvider == provider
    // The first match wins: not logged in, then an invalid key, then exhausted credit, then
    // active. A logged-in active provider with an invalid key therefore shows the key message, not
    // the active one.
    val subtitle = when {
        !providerState.loggedIn -> "로그인이 필요해요"
        providerState.keyInvalid -> "API 키를 다시 확인해 주세요"
        providerState.credit == CreditStatus.EXHAUSTED -> "사용량이 부족할 수 있어요"
        isActive -> "지금 분석에 쓰는 AI예요"
        else -> "사용할 수 있어요"
    }
    // Only the active row gets the blue background. The colour animates as the active provider
    // changes.
    val rowBg by animateColorAsState(
        targetValue = if (isActive) FlexColors.blue50 else Color.Transparent,
        animationSpec = FlexMotion.stateTween(),
        label = "provider-row",
    )
    // Clip and background come before the clickable modifier, so the press feedback is drawn
    // inside the same rounded tile.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 68.dp)
            .clip(FlexShapeTokens.innerTile)
            .background(rowBg)
            .flexClickable(
                onClick = onClick,
                enabled = ok,
                shape = FlexShapeTokens.innerTile,
                pressedScale = 0.98f,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // CLAUDE gets its own icon and every other provider shares one. The tone turns grey when
        // not logged in.
        IconBadge(
            icon = if (provider == AiProvider.CLAUDE) Icons.Rounded.AutoAwesome else Icons.Rounded.Psychology,
            tone = if (ok) PastelTone.Blue else PastelTone.Grey,
            size = 40.dp,
            iconSize = 22.dp,
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = "${provider.displayName} (${provider.vendor})",
                style = MaterialTheme.typography.titleMedium,
                color = if (ok) FlexColors.grey900 else FlexColors.grey400,
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = if (ok && (providerState.credit == CreditStatus.EXHAUSTED || providerState.keyInvalid)) {
                    FlexColors.orange600
                } else {
                    FlexColors.grey500
                },
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The active row shows a badge instead of the chevron. Rows that are not logged in show
        // neither.
        if (isActive) {
            FlexBadge("사용 중")
        } else if (ok) {
            Icon(FlexIcons.chevronRight, null, Modifier.size(18.dp), FlexColors.grey300)
        }
    }
}

/**
 * The label of every ContractField, in enum declaration order.
 */
internal val TableLabels: List<String> = ContractField.entries.map { it.label }
