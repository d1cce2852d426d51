package com.velnerio.feature.contract.ui.batch

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velnerio.core.ui.components.AdaptiveListDetail
import com.velnerio.core.ui.components.ConfirmDialog
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.FlexSnackbarHost
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.rememberWindowWidthClass
import com.velnerio.feature.contract.ContractDeps
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.ui.common.ContractAnalyzer
import com.velnerio.feature.contract.ui.common.ContractFieldEditor
import com.velnerio.feature.contract.ui.common.SaveSuccessOverlay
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
                batches = RepositoryBatchStore(deps.repository, deps.storage),
                savedStateHandle = createSavedStateHandle(),
                analyze = ContractAnalyzer(deps.appContext, deps.ai, deps.storage)::analyzeBatch,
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
            showDetail = ui.openId != null,
            list = {
                BatchList(
                    state = ui,
                    aiState = aiState,
                    container = vm,
                    onBack = requestClose,
                    onOpenAiAccount = onOpenAiAccount,
                )
            },
            detail = {
                DetailPane(
                    item = ui.openItem,
                    window = window,
                    onClose = vm::close,
                    onReanalyze = { reAnalyzeId = it },
                    onEditField = { editingField = it },
                    reviewMode = reviewMode,
                    identityConfirmed = { vm.confirmIdentity(it) },
                    onOpenViewer = onOpenViewer,
                )
            },
            emptyDetail = {},
            onBack = vm::close,
            windowClass = window,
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
            onDismiss = { val count = ui.savedCount; count?.let { onSaved(it, ui.items.filter { item -> item.savedId != null }.map { item -> item.imagePath }) } },
            title = ui.savedCount?.let { "계약서 ${it}건을 보관했어요" },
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
                onApply = { edit -> vm.applyDraft(openItem.id, edit); editingField = null },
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
            confirmLabel = "삭제하고 나가기",
            onConfirm = { vm.discardAndClose(); discardSheet = false },
            onDismiss = { discardSheet = false },
            keepActionLabel = "계속 확인하기",
            destructive = true,
        )
    }
    // Manual edits are replaced by a re-analysis, so it runs only after confirmation.
    reAnalyzeId?.let { id ->
        ConfirmDialog(
            title = "다시 분석할까요?",
            message = "직접 고친 내용은 새 분석 결과로 바뀌어요.",
            confirmLabel = "다시 분석",
            onConfirm = { vm.reAnalyze(id); reAnalyzeId = null },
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
            confirmLabel = "빼고 저장",
            onConfirm = vm::confirmSkipAndSave,
            onDismiss = vm::dismissSkip,
            cancelLabel = "계속 확인하기",
        )
    }
}
