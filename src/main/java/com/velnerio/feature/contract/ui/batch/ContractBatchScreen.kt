package com.velnerio.feature.contract.ui.batch

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.common.NormRect
import com.velnerio.core.scan.CroppedRegionImage
import com.velnerio.core.ui.components.AdaptiveListDetail
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.BottomActionLayout
import com.velnerio.core.ui.components.ConfirmDialog
import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.FlexBottomActionBar
import com.velnerio.core.ui.components.FlexCard
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexSnackbarHost
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.Hairline
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.SkeletonBlock
import com.velnerio.core.ui.components.WindowWidthClass
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.components.rememberWindowWidthClass
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.contract.ContractDeps
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.domain.BatchFailureKind
import com.velnerio.feature.contract.domain.BatchItem
import com.velnerio.feature.contract.domain.BatchProgress
import com.velnerio.feature.contract.domain.BatchStatus
import com.velnerio.feature.contract.domain.ContractDraft
import com.velnerio.feature.contract.domain.DraftEdit
import com.velnerio.feature.contract.ui.common.ContractAnalyzer
import com.velnerio.feature.contract.ui.common.ContractFieldEditor
import com.velnerio.feature.contract.ui.common.ContractReviewBody
import com.velnerio.feature.contract.ui.common.ContractReviewModeState
import com.velnerio.feature.contract.ui.common.ReviewCaptions
import com.velnerio.feature.contract.ui.common.SaveSuccessOverlay
import com.velnerio.feature.contract.ui.common.TableHeader
import com.velnerio.feature.contract.ui.common.cardSegment
import com.velnerio.feature.contract.ui.common.rememberContractReviewMode
import kotlinx.coroutines.launch

private val ThumbnailShape = RoundedCornerShape(12.dp)

@Composable
fun ContractBatchScreen(
    deps: ContractDeps,
    imagePaths: List<String>,
    labels: List<String>,
    onClose: () -> Unit,
    onSaved: (Int, List<String>) -> Unit,
    onOpenAiAccount: () -> Unit,
    onOpenViewer: (String) -> Unit,
) {
    // The initializer runs only when this owner has no ViewModel yet. Later changes to imagePaths
    // or labels do not reach an existing ViewModel.
    val vm: ContractBatchViewModel = viewModel(
        initializer = {
            ContractBatchViewModel(
                imagePaths = imagePaths,
                labels = labels,
                store = RepositoryBatchStore(deps.repository, deps.storage),
                savedStateHandle = createSavedStateHandle(),
                analyze = ContractAnalyzer(deps.appContext, deps.ai, deps.storage).let { analyzer ->
                    { item, provider, onStage -> analyzeBatchItem(analyzer, item, provider, onStage) }
                },
            )
        },
    )
    val ui by vm.state.collectAsStateWithLifecycle()
    val aiState by deps.ai.state.collectAsStateWithLifecycle()
    val messages = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val window = rememberWindowWidthClass()
    // These dialog flags use rememberSaveable, so an open sheet or dialog survives configuration
    // changes.
    var discardSheet by rememberSaveable { mutableStateOf(false) }
    var reAnalyzeId by rememberSaveable { mutableStateOf<Int?>(null) }
    var editingField by rememberSaveable { mutableStateOf<ContractField?>(null) }
    val reviewMode = rememberContractReviewMode()
    // Lets the effect below call the latest onClose without restarting when the caller passes a
    // new lambda.
    val closeSafely by rememberUpdatedState(onClose)
    LaunchedEffect(ui.discarded) {
        if (ui.discarded) closeSafely()
    }
    // Consuming first keeps the message from being shown again, but if that changes ui.message,
    // this effect restarts and its coroutine is cancelled. Launching the snackbar in the screen
    // scope keeps it on screen after the restart.
    LaunchedEffect(ui.message) {
        val msg = ui.message ?: return@LaunchedEffect
        vm.consumeMessage()
        scope.launch { messages.showSnackbar(msg) }
    }
    // While saving, a close request is ignored. When nothing would be lost it closes at once.
    // Otherwise it asks before discarding.
    val requestClose: () -> Unit = {
        when {
            ui.saving -> Unit
            ui.canLeave -> onClose()
            else -> discardSheet = true
        }
    }
    // 목록이 보이고 나갈 수 있을 때만 뒤로 가기로 닫기를 요청한다.
    BackHandler(enabled = (ui.openId == null || window.isExpanded) && ui.canLeave) {
        requestClose()
    }
    // 저장 중이거나 보관 완료 화면이 떠 있는 동안에는 뒤로 가기를 막는다.
    BackHandler(enabled = ui.saving || ui.savedCount != null) {}

    Box(Modifier.fillMaxSize()) {
        AdaptiveListDetail(
            showDetailPane = ui.openId != null,
            list = {
                BatchListPane(
                    uiState = ui,
                    aiState = aiState,
                    onBack = requestClose,
                    onOpen = vm::open,
                    onRetryAll = vm::retryFailed,
                    onOpenAiAccount = onOpenAiAccount,
                    onSaveAll = vm::saveAll,
                )
            },
            detail = {
                ui.openItem?.let { item ->
                    BatchEditorPane(
                        state = reviewMode,
                        item = item,
                        total = ui.items.size,
                        onPick = { onOpenViewer(item.imagePath) },
                        ready = !ui.saving && ui.savedCount == null,
                        hasImage = item.failure?.kind != BatchFailureKind.ImageMissing,
                        running = item.status == BatchStatus.Running,
                        onEditField = { editingField = it },
                        onRegionChange = { field, region -> vm.setRegion(item.id, field, region) },
                        onCheckChange = { vm.confirm(item.id, it) },
                        onAnalyze = { reAnalyzeId = item.id },
                        onNext = { vm.openNext(item.id) },
                        onBack = vm::close,
                        backHidden = window.isExpanded,
                        onRemove = { vm.skip(item.id) },
                        onRestore = { vm.include(item.id) },
                        removed = item.status == BatchStatus.Skipped,
                        controlsEnabled = !ui.saving && ui.savedCount == null,
                    )
                }
            },
            emptyDetail = {},
            onBackFromDetail = vm::close,
            widthClass = window,
        )
        FlexSnackbarHost(
            hostState = messages,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(FlexWindowInsets.bottom)
                .padding(bottom = 84.dp),
        )
        SaveSuccessOverlay(
            visible = ui.savedCount != null,
            onFinished = { val count = ui.savedCount; count?.let { onSaved(it, ui.items.filter { item -> item.savedId != null }.map { item -> item.imagePath }) } },
            title = ui.savedCount?.let { "계약서 ${it}건을 보관했어요" } ?: "저장했어요",
        )
    }

    val openItem = ui.openItem
    // The editor needs an open item for its draft. If none is open, for example after the detail
    // pane closes, the pending edit is dropped.
    editingField?.let { field ->
        if (openItem != null) {
            ContractFieldEditor(
                field = field,
                draft = openItem.draft,
                onEdit = { edit -> vm.edit(openItem.id, edit); editingField = null },
                onDismiss = { editingField = null },
            )
        } else {
            editingField = null
        }
    }
    if (discardSheet) {
        // 아직 보관되지 않은 항목만 센다.
        val count = ui.items.count { it.savedId == null }
        FlexConfirmSheet(
            title = "저장하지 않고 나갈까요?",
            message = "가져온 이미지 ${count}장과 읽은 내용이 모두 삭제돼요.",
            confirmText = "삭제하고 나가기",
            onConfirm = { vm.discard(); discardSheet = false },
            onDismiss = { discardSheet = false },
            dismissText = "계속 확인하기",
            destructive = true,
        )
    }
    // Manual edits are replaced by a re-analysis, so it runs only after confirmation.
    reAnalyzeId?.let { id ->
        ConfirmDialog(
            title = "다시 분석할까요?",
            message = "직접 고친 내용은 새 분석 결과로 바뀌어요.",
            confirmText = "다시 분석",
            onConfirm = { vm.retry(id); reAnalyzeId = null },
            onDismiss = { reAnalyzeId = null },
            icon = Icons.Rounded.AutoAwesome,
        )
    }
    // This dialog is driven by ViewModel state rather than local state, so confirming and
    // dismissing both go through the ViewModel.
    ui.confirmSkipIds?.let { skipIds ->
        ConfirmDialog(
            title = "읽지 못한 ${skipIds.size}장은 빼고 저장할까요?",
            message = "비어 있는 계약서는 저장하지 않고 이미지도 삭제해요. 직접 입력하려면 '계속 확인하기'를 눌러 주세요.",
            confirmText = "빼고 저장",
            onConfirm = vm::confirmSkipAndSave,
            onDismiss = vm::dismissSkip,
            dismissText = "계속 확인하기",
        )
    }
}

private fun boolValueOf(state: MutableState<Boolean>): Boolean = state.value

private fun setBoolValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun retryTargetOf(state: MutableState<Int?>): Int? = state.value

private fun selectedFieldOf(state: MutableState<ContractField?>): ContractField? = state.value

/**
 * Back is ignored entirely while canLeave is false; with unsaved work it opens the confirmation
 * dialog instead of leaving.
 */
private fun onBackRequested(onBack: () -> Unit, uiState: State<BatchUiState>, unsavedDialog: MutableState<Boolean>) {
    if (uiState.value.canLeave) {
        if (uiState.value.hasUnsaved) {
            setBoolValue(unsavedDialog, true)
        } else {
            onBack()
        }
    }
}

// Re-running OCR would drop manual edits, so ask first in that case.
private fun retryItem(model: ContractBatchViewModel, pendingRetry: MutableState<Int?>, item: BatchItem) {
    if (item.wouldLoseEdits) {
        pendingRetry.value = item.id
    } else {
        model.retry(item.id)
    }
}

@Composable
private fun batchListSection(
    onBack: () -> Unit,
    model: ContractBatchViewModel,
    onOpenAiAccount: () -> Unit,
    uiState: State<BatchUiState>,
    aiState: State<AiAccountState>,
) {
    BatchListPane(
        uiState = uiState.value,
        aiState = aiState.value,
        onBack = onBack,
        onOpen = { i -> model.open(i) },
        onRetryAll = { prompt -> model.retryFailed(prompt) },
        onOpenAiAccount = onOpenAiAccount,
        onSaveAll = { model.saveAll() })
}

@Composable
private fun batchEditorSection(
    wwc: WindowWidthClass,
    model: ContractBatchViewModel,
    selectedField: MutableState<ContractField?>,
    reviewMode: ContractReviewModeState,
    pendingRetry: MutableState<Int?>,
    onOpenImage: (String) -> Unit,
    uiState: State<BatchUiState>,
) {
    val item = uiState.value.openItem
    // With no open item, the editor pane is not drawn at all.
    if (item != null) {
        val total = uiState.value.items.size
        BatchEditorPane(
            state = reviewMode,
            item = item,
            total = total,
            onPick = { onOpenImage(item.imagePath) },
            ready = !uiState.value.saving && uiState.value.savedCount == null,
            hasImage = item.failure?.kind != BatchFailureKind.ImageMissing,
            running = item.status == BatchStatus.Running,
            onEditField = { field -> selectedField.value = field },
            onRegionChange = { field, r -> model.setRegion(item.id, field, r) },
            onCheckChange = { field -> model.confirm(item.id, field) },
            onAnalyze = { retryItem(model, pendingRetry, item) },
            onNext = { model.openNext(item.id) },
            onBack = { model.close() },
            backHidden = wwc.isExpanded,
            onRemove = { model.skip(item.id) },
            onRestore = { model.include(item.id) },
            removed = item.status == BatchStatus.Skipped,
            controlsEnabled = !uiState.value.saving && uiState.value.savedCount == null,
        )
    }
}

/**
 * A null savedCount means nothing has been saved yet, so onSaved fires only after a save has
 * produced a count.
 */
private fun reportSaved(onSaved: (Int, List<String>) -> Unit, uiState: State<BatchUiState>) {
    val count = uiState.value.savedCount
    if (count != null) onSaved(count, uiState.value.savedNames)
}

private fun applyEdit(model: ContractBatchViewModel, item: BatchItem, selectedField: MutableState<ContractField?>, edit: DraftEdit) {
    model.edit(item.id, edit)
    // Clearing the selection after the edit leaves no field selected once the change is applied.
    selectedField.value = null
}

/**
 * The dialog is hidden before the discard, so it closes whatever the view model does next.
 */
private fun discardEdits(model: ContractBatchViewModel, unsavedDialog: MutableState<Boolean>) {
    setBoolValue(unsavedDialog, false)
    model.discard()
}

/**
 * Clearing the pending retry first closes the confirmation, so it is not shown again for this
 * retry.
 */
private fun retryFromFailure(model: ContractBatchViewModel, id: Int, pendingRetry: MutableState<Int?>) {
    pendingRetry.value = null
    model.retry(id)
}

@Composable
private fun BatchListPane(
    uiState: BatchUiState,
    aiState: AiAccountState,
    onBack: () -> Unit,
    onOpen: (Int) -> Unit,
    onRetryAll: (prompt: String?) -> Unit,
    onOpenAiAccount: () -> Unit,
    onSaveAll: () -> Unit,
) {
    val gutter = FlexV3.screenGutter
    Scaffold(topBar = { batchListPaneTopBar(uiState, onBack) }, bottomBar = { batchListPaneBottomBar(uiState, onSaveAll) },
        containerColor = FlexColors.grey100, contentWindowInsets = FlexWindowInsets.systemBars) { inner ->
        batchListPaneContent(gutter, uiState, aiState, onRetryAll, onOpenAiAccount, { onOpen(it.id) }, inner)
    }
}

@Composable
private fun batchListPaneTopBar(
    state: BatchUiState,
    onBack: () -> Unit,
) {
    FlexTopBar(
        title = "계약서 ${state.items.size}장 확인",
        subtitle = state.progress.line,
        onBack = onBack,
        containerColor = FlexColors.grey100,
    )
}

@Composable
private fun batchListPaneBottomBar(
    state: BatchUiState,
    onSave: () -> Unit,
) {
    FlexBottomActionBar(containerColor = FlexColors.grey100) {
        FlexPrimaryButton(
            text = when {
                // While reading, the button shows the progress line, or a generic label if that
                // line is null.
                state.progress.active -> state.progress.line ?: "읽는 중"
                state.saveableCount > 0 -> "모두 저장 (${state.saveableCount}건)"
                else -> "모두 저장"
            },
            onClick = onSave,
            enabled = state.canSave,
            loading = state.saving,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun batchListPaneContent(
    horizontalPadding: Dp,
    state: BatchUiState,
    accountState: AiAccountState,
    onBannerInput: (String?) -> Unit,
    onBannerAction: () -> Unit,
    onItemSelect: (BatchItem) -> Unit,
    inner: PaddingValues,
) {
    // Scaffold insets come first, plus 8dp at the top and 24dp at the bottom, so the first and
    // last cards clear the bars.
    val listContentPadding = PaddingValues(
        start = horizontalPadding,
        top = inner.calculateTopPadding() + 8.dp,
        end = horizontalPadding,
        bottom = inner.calculateBottomPadding() + 24.dp,
    )
    // Caching the list builder means the LazyColumn gets the same lambda until one of these inputs
    // changes. Because the whole state is a key, any state change rebuilds it.
    val content = remember<LazyListScope.() -> Unit>(
        state, accountState, onBannerInput, onBannerAction, onItemSelect,
    ) {
        {
            item(key = "summary") {
                BatchSummaryCard(state = state, modifier = Modifier.padding(bottom = FlexV3.cardGap))
            }

            // A blocking failure takes the place of the failed-count banner, so the two are never
            // shown together. `item` returns Unit, so `run` executes only when there is no
            // blocking failure.
            state.blockingFailure?.let { failure ->
                item(key = "blocking") {
                    BlockingBanner(
                        Modifier.padding(bottom = FlexV3.cardGap),
                        failure.kind,
                        failure.title,
                        failure.provider,
                        accountState,
                        onBannerInput,
                        onBannerAction,
                    )
                }
            } ?: run {
                // The failed-count banner stays hidden while reading is in progress. Its button
                // passes null to onBannerInput, which here means re-analysing every failed page.
                if (!state.progress.active && state.failedCount > 0) {
                    item(key = "failed") {
                        InfoBanner(
                            tone = BannerTone.Warning,
                            title = "${state.failedCount}장은 읽지 못했어요",
                            text = "다시 분석하거나, 눌러서 직접 입력하거나, 빼고 저장할 수 있어요.",
                            modifier = Modifier.padding(bottom = FlexV3.cardGap),
                            actionText = "모두 다시 분석",
                            onAction = remember(onBannerInput) { { onBannerInput(null) } },
                        )
                    }
                }
            }

            // The header opens the card. With no items it is also the last segment, so the card
            // still closes.
            item(key = "items-header") {
                Text(
                    text = "가져온 계약서 ${state.items.size}장",
                    style = FlexV3.cardLabel.withTabularNumbers(),
                    color = FlexColors.grey600,
                    modifier = Modifier
                        .fillMaxWidth()
                        .cardSegment(
                            isFirst = true,
                            isLast = state.items.isEmpty(),
                        )
                        .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 4.dp),
                )
            }

            // Item ids must be unique. They become LazyColumn keys, and duplicate keys are
            // rejected at runtime.
            itemsIndexed(
                items = state.items,
                key = { _, item -> "item-${item.id}" },
            ) { index, item ->
                BatchItemRow(
                    item = item,
                    selected = item.id == state.openId,
                    isLast = state.items.lastOrNull()?.id == item.id,
                    showDivider = index > 0,
                    onClick = { onItemSelect(item) },
                )
            }
        }
    }

    LazyColumn(
        contentPadding = listContentPadding,
        modifier = Modifier
            .fillMaxSize()
            .contentMaxWidth(720.dp),
        content = content,
    )
}

// Two composables of the batch contract screen:
// the batch summary card that shows progress, and the blocking banner that
// reports batch failures and offers the next action.

@Composable
private fun BatchSummaryCard(state: BatchUiState, modifier: Modifier = Modifier) {
    val progress: BatchProgress = state.progress
    val reducedMotion = rememberReducedMotion()
    // The fraction is clamped to 0..1 before it reaches fillMaxWidth. Under reduced motion, snap
    // jumps straight to the target.
    val animatedFraction by animateFloatAsState(
        targetValue = progress.fraction.coerceIn(0f, 1f),
        animationSpec = if (reducedMotion) snap() else FlexMotion.stateTween(300),
        label = "batch-progress",
    )
    FlexCard(modifier = modifier.fillMaxWidth()) {
        Text(
            text = BatchRowText.summaryTitle(progress),
            color = FlexColors.grey900,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = BatchRowText.summaryDetail(progress),
            color = FlexColors.grey600,
            style = MaterialTheme.typography.bodyMedium.withTabularNumbers(),
        )
        Spacer(Modifier.height(14.dp))
        // Screen readers get the progress line, or a fixed completion label when the line is null.
        Box(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(FlexShapeTokens.pill)
                .background(FlexColors.grey100)
                .semantics { contentDescription = progress.line ?: "분석 완료" },
        ) {
            Box(
                Modifier
                    .fillMaxWidth(animatedFraction)
                    .height(8.dp)
                    .clip(FlexShapeTokens.pill)
                    .background(
                        when {
                            // A running batch stays blue even after failures; orange appears only
                            // once it stops with at least one failure.
                            progress.active -> FlexColors.blue500
                            progress.failed > 0 -> FlexColors.orange500
                            else -> FlexColors.green500
                        },
                    ),
            )
        }
    }
}

@Composable
private fun BlockingBanner(
    modifier: Modifier,
    kind: BatchFailureKind,
    title: String,
    failedProvider: String?,
    aiState: AiAccountState,
    onRetryAll: (String?) -> Unit,
    onOpenAiAccount: () -> Unit,
) {
    // A null or unrecognised provider name leaves failed null, so the alternative branch cannot
    // fire and the fallback banner is shown.
    val failed = failedProvider?.let { name -> AiProvider.entries.firstOrNull { it.name == name } }
    val alternative = failed?.let { aiState.usableAlternativeTo(it) }
    when {
        // 계정이 없어 실패했지만 이제 로그인된 AI 계정이 있는 경우
        kind == BatchFailureKind.NoAccount && aiState.anyLoggedIn -> {
            // Passing null retries without naming a provider; remember keyed on onRetryAll keeps
            // the action lambda stable across recompositions.
            val retryAll = remember(onRetryAll) { { onRetryAll(null) } }
            InfoBanner(
                text = "이제 가져온 계약서를 한 번에 읽을 수 있어요.",
                modifier = modifier,
                tone = BannerTone.Info,
                title = "AI 계정이 연결됐어요",
                actionText = "모두 분석",
                onAction = retryAll,
            )
        }
        // Keyed on alternative too, so the retry targets the provider the banner names.
        alternative != null -> InfoBanner(
            text = "${alternative.displayName}로 나머지를 읽거나, 직접 입력해서 저장할 수 있어요.",
            modifier = modifier,
            tone = BannerTone.Warning,
            title = title,
            actionText = "${alternative.displayName}로 다시 분석",
            onAction = remember(onRetryAll, alternative) { { onRetryAll(alternative.name) } },
        )
        else -> InfoBanner(
            text = when {
                // Server mode is checked first, so its message replaces the NoAccount one for
                // every failure kind.
                aiState.serverMode -> "관리자에게 말한 뒤 다시 분석하거나, 하나씩 눌러 직접 입력해 주세요."
                kind == BatchFailureKind.NoAccount ->
                    "AI 계정을 연결하면 한 번에 읽어 드려요. 연결하지 않아도 하나씩 눌러 직접 입력할 수 있어요."
                else -> "AI 계정을 확인한 뒤 다시 분석하거나, 하나씩 눌러 직접 입력해 주세요."
            },
            modifier = modifier,
            tone = if (kind == BatchFailureKind.NoAccount) BannerTone.Info else BannerTone.Error,
            title = title,
            actionText = if (aiState.serverMode) "AI 설정" else "AI 계정",
            onAction = onOpenAiAccount,
        )
    }
}

/* 작업 한 줄: 썸네일 + 제목·부제 + 상태 배지. 선택된 줄은 배경으로 강조한다. */
@Composable
private fun BatchItemRow(
    item: BatchItem,
    selected: Boolean,
    isLast: Boolean,
    showDivider: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Skipped items get a dimmed thumbnail and title. The subtitle colour depends only on
    // isProblem.
    val stale = item.status == BatchStatus.Skipped
    Column(
        modifier = modifier
            .fillMaxWidth()
            .cardSegment(false, isLast)
            .then(if (selected) Modifier.background(FlexColors.blue50) else Modifier)
            .flexClickable(onClick, pressedScale = 0.98f, onClickLabel = "열기", shape = FlexShapeTokens.rowPress),
    ) {
        // The divider is indented past the thumbnail. Change this indent together with the row's
        // 20.dp start padding and the 14.dp gap after the thumbnail.
        if (showDivider) Hairline(startInset = 82.dp, endInset = 20.dp)
        // 마지막 줄은 카드 아래 여백을 조금 더 둔다.
        BatchItemRowContent(item, stale, if (isLast) 18.dp else 12.dp)
    }
}

@Composable
private fun BatchItemRowContent(
    item: BatchItem,
    skipped: Boolean,
    bottomPadding: Dp,
) {
    // The top padding stays at 12.dp. Only the bottom padding changes, and only for the last row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 16.dp, top = 12.dp, bottom = bottomPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BatchThumbnail(item.imagePath, skipped)
        Spacer(Modifier.width(14.dp))
        // The text column takes all width left after the thumbnail and badge. Long titles and
        // subtitles are cut with an ellipsis instead of pushing the badge off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                BatchRowText.title(item),
                style = MaterialTheme.typography.titleMedium,
                // 건너뛴 항목은 흐린 색으로 표시한다.
                color = if (skipped) FlexColors.grey400 else FlexColors.grey900,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Tabular numbers keep every digit the same width, so numbers line up from row to row.
            Text(
                BatchRowText.subtitle(item),
                style = MaterialTheme.typography.bodyMedium.withTabularNumbers(),
                color = if (BatchRowText.isProblem(item)) FlexColors.red500 else FlexColors.grey600,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(10.dp))
        BatchStatusBadge(item)
    }
}

@Composable
private fun BatchStatusBadge(item: BatchItem) {
    when (item.status) {
        BatchStatus.Queued -> FlexBadge(text = "대기", tone = BannerTone.Info)
        BatchStatus.Running -> FlexBadge(text = item.stage.label, tone = BannerTone.Info)
        // Done is only green when no checks are shown. Otherwise the badge shows the count of
        // shown checks as a warning, e.g. two checks give "확인 2".
        BatchStatus.Done -> if (item.shownChecks.isEmpty()) {
            FlexBadge(text = "완료", tone = BannerTone.Success)
        } else {
            FlexBadge(text = "확인 ${item.shownChecks.size}", tone = BannerTone.Warning)
        }
        // A failed item that already holds values is shown as awaiting manual entry in the Info
        // tone, not as an error.
        BatchStatus.Failed -> FlexBadge(
            text = if (item.hasValues) "직접 입력" else "실패",
            tone = if (item.hasValues) BannerTone.Info else BannerTone.Error,
        )
        BatchStatus.Skipped -> FlexBadge(text = "뺌", tone = BannerTone.Info)
    }
}

@Composable
private fun BatchThumbnail(imagePath: String, dim: Boolean) {
    Box(
        modifier = Modifier
            .size(48.dp, 64.dp)
            .clip(ThumbnailShape)
            .background(FlexColors.grey100)
            .border(1.dp, FlexColors.grey200, ThumbnailShape)
            .padding(3.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The region is the full page, so the whole image is drawn. The 3dp padding leaves 42×58dp inside
        // the 48×64 box, and the 58dp target matches the taller side.
        CroppedRegionImage(
            imagePath = imagePath,
            region = NormRect.FULL,
            modifier = Modifier.fillMaxSize(),
            contentDescription = null,
            minHeight = 58.dp,
            maxHeight = 58.dp,
            shape = RoundedCornerShape(8.dp),
            containerColor = FlexColors.grey100,
        )
        // A 60% white wash over the thumbnail marks the item as dimmed without hiding it.
        if (dim) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(FlexColors.white.copy(alpha = 0.6f)),
            )
        }
    }
}

/**
 * Editor for one batch item. A removed item stays visible and editable, but it cannot be analyzed
 * and its primary action restores it instead of moving on. The title counts from item.id + 1, so
 * id 0 of 3 reads "1/3".
 */
@Composable
private fun BatchEditorPane(
  state: ContractReviewModeState,
  item: BatchItem,
  total: Int,
  onPick: () -> Unit,
  ready: Boolean,
  hasImage: Boolean,
  running: Boolean,
  onEditField: (ContractField) -> Unit,
  onRegionChange: (ContractField, NormRect) -> Unit,
  onCheckChange: (ContractField) -> Unit,
  onAnalyze: () -> Unit,
  onNext: () -> Unit,
  onBack: () -> Unit,
  backHidden: Boolean,
  onRemove: () -> Unit,
  onRestore: () -> Unit,
  removed: Boolean,
  controlsEnabled: Boolean,
) {
  // Passing null as navigation when backHidden drops the back action from the top bar.
  Scaffold(
    topBar = {
      FlexTopBar(
        title = "${item.id + 1}/$total 계약서",
        subtitle = item.label,
        onBack = if (backHidden) null else onBack,
        containerColor = FlexColors.grey100,
      ) {
        // Saved items can no longer be removed from the batch.
        if (removed) {
          FlexIconButton(Icons.AutoMirrored.Rounded.Undo, "다시 넣기", onRestore, enabled = controlsEnabled)
        } else if (item.savedId == null) {
          // Removing is offered only for items with no savedId, and both top-bar actions also wait
          // for controlsEnabled.
          FlexIconButton(Icons.Rounded.RemoveCircleOutline, "이 계약서 빼기", onRemove, enabled = controlsEnabled)
        }
      }
    },
    bottomBar = {
      FlexBottomActionBar(containerColor = FlexColors.grey100) {
        // Analysis needs the pane ready, an image, no analysis in progress and the item not
        // removed. The label switches to re-analyze once the item has been analyzed.
        FlexSecondaryButton(
          text = if (item.analyzed) "다시 분석" else "AI로 분석",
          onClick = onAnalyze,
          modifier = Modifier.weight(1f),
          icon = Icons.Rounded.AutoAwesome,
          enabled = ready && hasImage && !running && !removed,
        )
        // Both primary actions depend on ready alone, not on controlsEnabled.
        if (removed) {
          FlexPrimaryButton("다시 넣기", onRestore, Modifier.weight(1.4f), enabled = ready)
        } else {
          FlexPrimaryButton("다음", onNext, Modifier.weight(1.4f), enabled = ready)
        }
      }
    },
  ) { padding ->
    ContractReviewBody(
      mode = state.mode,
      onModeChange = remember(state) { state::select },
      imagePath = item.imagePath,
      imageAvailable = item.failure?.kind != BatchFailureKind.ImageMissing,
      onOpenViewer = onPick,
      innerPadding = padding,
      draft = item.draft,
      needsCheck = item.shownChecks,
      hints = item.hints,
      regions = item.regions,
      enabled = controlsEnabled && item.savedId == null,
      onEditField = onEditField,
      onConfirmField = onCheckChange,
      onRegionChange = onRegionChange,
      notices = { EditorNotice(item) },
      header = {
        TableHeader(
          "계약 내용",
          caption = if (running) "읽는 동안에도 직접 고칠 수 있어요"
          else ReviewCaptions.caption(state.mode, item.shownChecks.isNotEmpty()),
          trailing = { BatchStatusBadge(item) },
        )
      },
      // Only while the item is still being analyzed and nothing has been filled in yet.
      reading =
        item.status == BatchStatus.Running && !item.hasValues,
      readingContent = { ReadingSkeleton() },
    )
  }
}

/** 편집기 상단 안내 — 현재 항목 상태(저장됨/제외/실패/분석 중/대기/계약서 아님)에 맞는 다음 행동을 알린다. */
@Composable
private fun EditorNotice(item: BatchItem) {
    // Branches are checked in order and only the first match shows, so a saved item always gets
    // the saved notice whatever its status. With no else branch, an item that matches none of them
    // shows no banner.
    when {
        // 이미 저장한 계약서는 목록에서 열어 고친다.
        item.savedId != null -> InfoBanner(
            "이미 저장한 계약서예요. 고치려면 계약서 목록에서 열어 주세요.",
            tone = BannerTone.Info,
        )
        item.status == BatchStatus.Skipped -> InfoBanner(
            "이 계약서는 저장하지 않아요. '다시 넣기'로 되돌릴 수 있어요.",
            tone = BannerTone.Info,
        )
        // Falls back to a generic title when the item carries no failure.
        item.status == BatchStatus.Failed -> InfoBanner(
            text = "다시 분석하거나, 표를 눌러 직접 입력해 주세요.",
            tone = BannerTone.Warning,
            title = item.failure?.title ?: "읽지 못했어요",
        )
        item.status == BatchStatus.Running -> InfoBanner(
            text = "${item.stage.label}… 잠시만 기다려 주세요.",
            tone = BannerTone.Info,
        )
        item.status == BatchStatus.Queued -> InfoBanner(
            "앞의 계약서를 읽은 다음 차례로 읽어요.",
            tone = BannerTone.Info,
        )
        // Reached only when the item is not saved, skipped, failed, running or queued.
        item.analyzed && !item.looksLikeContract -> InfoBanner(
            text = "입회신청서가 아닌 것 같아요. 다른 서류라면 이 계약서를 빼 주세요.",
            tone = BannerTone.Warning,
            title = "계약서가 맞나요?",
        )
    }
}

/** 분석 중 표 자리에 항목 이름과 회색 막대를 깔아 두어 어떤 항목이 채워질지 미리 보여 준다. */
@Composable
internal fun ReadingSkeleton() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = FlexV3.cardPadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // One row per field in declaration order, so the placeholder lists every field the table
        // will fill.
        ContractField.entries.forEach { field ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A fixed label width makes every bar start at the same x.
                Text(field.label, Modifier.width(96.dp), style = MaterialTheme.typography.bodyMedium, color = FlexColors.grey500)
                SkeletonBlock(width = 140.dp, height = 18.dp)
            }
        }
    }
}
