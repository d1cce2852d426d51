package com.velnerio.feature.inventory.ui.scan

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material.icons.rounded.ZoomOutMap
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.ui.AiErrorDialog
import com.velnerio.core.scan.ScanIntroSheet
import com.velnerio.core.scan.ScanSourceDefaults
import com.velnerio.core.scan.ScanSourceSheet
import com.velnerio.core.scan.rememberDocumentScanner
import com.velnerio.core.scan.rememberImagePicker
import com.velnerio.core.ui.components.ConfirmDialog
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.PastelTone
import com.velnerio.feature.inventory.ui.common.InventoryActionSheet
import com.velnerio.feature.inventory.ui.common.ReanalyzeSheet
import com.velnerio.feature.inventory.ui.common.SaveSuccessOverlay
import com.velnerio.feature.inventory.ui.common.SheetAction

import kotlinx.coroutines.launch

@Composable
fun InventoryScanScreen(
    viewModel: InventoryScanViewModel,
    onClose: () -> Unit,
    onSaved: (List<Long>) -> Unit,
    onOpenViewer: (correctedPath: String, originalPath: String) -> Unit,
    onOpenAccount: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val aiState by viewModel.aiState.collectAsStateWithLifecycle()

    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    var confirmAbandon by rememberSaveable { mutableStateOf(false) }
    var confirmReanalyze by rememberSaveable { mutableStateOf(false) }
    /** 한 장만 다시 분석하기 전에 확인받는 사진. */
    var confirmReanalyzeImageFor by rememberSaveable { mutableStateOf<Int?>(null) }
    /** 다시 분석할 공급자를 고르는 시트. */
    var showReanalyzeSheet by rememberSaveable { mutableStateOf(false) }
    /** 스캔 관리 시트. */
    var showScanManage by rememberSaveable { mutableStateOf(false) }
    /** 품목을 옮기고 있는 entry. */
    var moveItemsFor by rememberSaveable { mutableStateOf<Long?>(null) }

    val scannerHandle = rememberDocumentScanner(
        onScanned = viewModel::onScanned,
        onCancelled = viewModel::onScannerCancelled,
        onError = viewModel::onScannerError,
    )
    val pickerHandle = rememberImagePicker(
        onPicked = viewModel::onPicked,
        onCancelled = viewModel::onPickCancelled,
        onError = viewModel::onPickError,
    )

    // 상태에 따라 스캐너·사진 선택기를 띄우고, 화면을 닫고, 메시지를 보여 준다.
    LaunchedEffect(state.phase, state.scannerLaunched) {
        // The launched flag is set before the scanner opens. Because the flag is a key of this
        // effect, the restart it causes finds the flag set, so the scanner is never opened twice
        // for the same SCANNER phase.
        if (state.phase == ScanPhase.SCANNER && !state.scannerLaunched) {
            viewModel.onScannerLaunched()
            scannerHandle.launch()
        }
    }
    LaunchedEffect(state.pickRequest) {
        state.pickRequest?.let { request ->
            viewModel.onPickerLaunched()
            pickerHandle.pick(request)
        }
    }
    LaunchedEffect(state.closed) { if (state.closed) onClose() }
    LaunchedEffect(state.message) {
        state.message?.let { text ->
            viewModel.consumeMessage()
            // Each message is shown once. A message consumed here is not shown again after a
            // recomposition.
            scope.launch { snackbar.showSnackbar(text) }
        }
    }

    // 뒤로 가기 — 열린 entry를 먼저 닫는다. 스캔 전체 폐기는 한 번 더 확인받는다.
    BackHandler(enabled = state.phase == ScanPhase.REVIEW && state.openEntryKey != null) {
        viewModel.closeEntry()
    }
    // This handler stays off while an entry is open, so it never competes with the handler above.
    // It also stays off while saving is locked, so back cannot abandon a save in progress. With no
    // unsaved scan, back falls through to the default behaviour.
    BackHandler(
        enabled = state.hasUnsavedScan && !state.saveLocked && state.openEntryKey == null,
    ) {
        confirmAbandon = true
    }

    // 장 전체 다시 분석 — 다른 공급자를 고를 수 있으면 시트를 먼저 띄운다.
    val onAiRetry: () -> Unit = {
        val provider = aiState.activeProvider ?: AiProvider.CLAUDE
        if (aiState.usableAlternativeTo(provider) != null) {
            showReanalyzeSheet = true
        } else {
            // With no usable alternative there is nothing to choose, so the whole batch is
            // reanalysed with the same provider.
            viewModel.reanalyzeAll(provider)
        }
    }

    val batch = state.batch
    // A missing batch counts the same as one with no images.
    val hasImages = batch != null && batch.images.isNotEmpty()

    Box(modifier = Modifier.fillMaxSize()) {
        // Fade-in takes 220 ms and fade-out 150 ms, so the old stage is gone before the new one is
        // fully shown.
        AnimatedContent(
            targetState = ScanStages.stage(state.phase, hasImages),
            transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(150)) },
            label = "scan-stage",
        ) { stage ->
            when (stage) {
                ScanStage.REVIEW -> ReviewContent(
                    state = state,
                    accountState = aiState,
                    viewModel = viewModel,
                    snackbar = snackbar,
                    onBack = { confirmAbandon = true },
                    onManageScan = { showScanManage = true },
                    onMoveItems = { key -> moveItemsFor = key },
                    onOpenViewer = onOpenViewer,
                    onOpenAccount = onOpenAccount,
                )
                else -> ProcessingContent(
                    state = state,
                    onAbandon = { confirmAbandon = true },
                    onClose = onClose,
                )
            }
        }

        // 저장 성공 — 끝나면 저장한 기록으로 넘어간다.
        SaveSuccessOverlay(
            visible = state.savedIds != null,
            onDone = { onSaved(state.savedIds.orEmpty()) },
        )
    }

    val showSourceSheet = ScanStages.showSourceSheet(state.phase, hasImages)

    if (showSourceSheet) {
        ScanSourceSheet(
            options = ScanSourceDefaults.options(scannerSubtitle = "종이 한 장을 카메라로 깔끔하게 스캔해요"),
            title = "사진을 더 가져올까요?",
            subtitle = "거래명세서·영수증 사진이나 컴퓨터 엑셀 화면을 찍은 사진 모두 돼요",
            onSourcePicked = viewModel::onSourcePicked,
            onDismiss = viewModel::dismissChooser,
        )
    }

    if (state.phase == ScanPhase.INTRO) {
        ScanIntroSheet(
            skipTips = state.skipTips,
            onSkipTipsChange = viewModel::onSkipTipsChange,
            title = "거래명세서를 스캔할게요",
            subtitle = "거래명세서·영수증·납품서 한 장을 반듯하게 찍어 주세요",
            onRequestScan = viewModel::requestScan,
            onDismiss = viewModel::dismissIntro,
        )
    }

    // 스캔 관리 — 편집 중인 기록이 있으면 그 사진을 기준으로 동작한다.
    if (showScanManage && batch != null) {
        // This is null when nothing is being edited or the edited key no longer exists in the
        // batch.
        val entry = state.editingKey?.let { batch.entry(it) }
        val image = entry?.let { batch.image(it.imageId) }
        InventoryActionSheet(
            title = "스캔 관리",
            onDismiss = { showScanManage = false },
            actions = buildList {
                add(
                    SheetAction(
                        icon = Icons.Rounded.AutoAwesome,
                        title = if (image != null && batch.total > 1) "이 사진 다시 분석" else "다시 분석",
                        subtitle = "같은 사진을 AI가 다시 읽어요",
                        onClick = {
                            if (image != null && batch.total > 1) {
                                confirmReanalyzeImageFor = image.id
                            } else if (viewModel.hasEdits()) {
                                confirmReanalyze = true
                            } else {
                                onAiRetry()
                            }
                        },
                    ),
                )
                add(
                    SheetAction(
                        icon = Icons.Rounded.AddPhotoAlternate,
                        title = "사진 더 추가",
                        subtitle = "카메라·갤러리·파일에서 더 가져와요",
                        tone = PastelTone.Green,
                        onClick = viewModel::addMore,
                    ),
                )
                (image ?: batch.images.singleOrNull())?.let { img ->
                    add(
                        SheetAction(
                            icon = Icons.Rounded.ZoomOutMap,
                            title = "사진 크게 보기",
                            subtitle = "보정본과 원본을 비교해요",
                            tone = PastelTone.Green,
                            onClick = { onOpenViewer(img.correctedPath, img.originalPath) },
                        ),
                    )
                }
                // 저장할 기록이 하나뿐이면 뺄 수 없다.
                if (entry != null && batch.savable.size > 1) {
                    add(
                        SheetAction(
                            icon = Icons.Rounded.RemoveCircleOutline,
                            title = "이 기록 빼기",
                            subtitle = "이 기록만 저장하지 않아요",
                            danger = true,
                            onClick = { viewModel.removeEntry(entry) },
                        ),
                    )
                }
                add(
                    SheetAction(
                        icon = Icons.Rounded.DeleteOutline,
                        title = "모두 취소",
                        subtitle = "저장하지 않고 가져온 사진을 지워요",
                        danger = true,
                        onClick = { confirmAbandon = true },
                    ),
                )
            },
        )
    }

    // 기록의 품목을 다른 분류로 옮긴다. 기록이 사라졌으면 시트를 닫는다.
    moveItemsFor?.let { key ->
        val moveEntry = batch?.entry(key)
        // If the entry is gone, for example after removeEntry, the sheet closes instead of showing
        // a stale draft.
        if (moveEntry != null) {
            MoveItemsSheet(
                draft = moveEntry.draft,
                onConfirm = { items, category ->
                    viewModel.moveItems(key, items, category)
                    moveItemsFor = null
                },
                onDismiss = { moveItemsFor = null },
            )
        } else {
            moveItemsFor = null
        }
    }

    // The provider falls back in order: the one that failed, then the active one, then Claude.
    state.aiError?.let { error ->
        val provider = error.provider
            ?: aiState.activeProvider
            ?: AiProvider.CLAUDE
        AiErrorDialog(
            error = error,
            onDismiss = viewModel::dismissAiError,
            onRetry = {
                viewModel.dismissAiError()
                viewModel.retry()
            },
            alternative = aiState.usableAlternativeTo(provider),
            onReanalyze = { alternative ->
                // 대체 공급자로 장 전체를 다시 돌린다.
                viewModel.dismissAiError()
                viewModel.reanalyzeAll(alternative)
            },
            onOpenAccount = {
                viewModel.dismissAiError()
                onOpenAccount()
            },
        )
    }

    // 빠져나가면 스캔 이미지(원본+보정본)와 입력한 내용이 모두 버려진다.
    if (confirmAbandon) {
        // With no batch the count is 0, which gets the singular wording.
        val count = batch?.images?.size ?: 0
        FlexConfirmSheet(
            title = "가져오기를 취소할까요?",
            subtitle = if (count <= 1) {
                "저장하지 않은 스캔 이미지(원본과 보정본)와 입력한 내용이 삭제돼요."
            } else {
                "저장하지 않은 사진 ${count}장(원본과 보정본)과 입력한 내용이 모두 삭제돼요."
            },
            confirmLabel = "삭제하고 나가기",
            cancelLabel = "계속하기",
            destructive = true,
            onConfirm = { viewModel.abandon(); confirmAbandon = false },
            onDismiss = { confirmAbandon = false },
        )
    }

    // 이미 손본 장을 다시 분석하면 손본 내용이 덮인다.
    if (confirmReanalyze) {
        ConfirmDialog(
            title = "다시 분석할까요?",
            message = "직접 고친 내용이 새 분석 결과로 바뀌어요.",
            confirmLabel = "다시 분석",
            onConfirm = { confirmReanalyze = false; onAiRetry() },
            onDismiss = { confirmReanalyze = false },
            icon = Icons.Rounded.AutoAwesome,
        )
    }

    confirmReanalyzeImageFor?.let { imageId ->
        FlexConfirmSheet(
            title = "이 사진을 다시 분석할까요?",
            subtitle = "이 사진에서 직접 고친 내용이 새 분석 결과로 바뀌어요. 다시 읽지 못하면 지금 내용을 그대로 남겨 둬요.",
            confirmLabel = "다시 분석",
            cancelLabel = "그대로 두기",
            onConfirm = { confirmReanalyzeImageFor = null; viewModel.reanalyzeImage(imageId) },
            onDismiss = { confirmReanalyzeImageFor = null },
        )
    }

    if (showReanalyzeSheet) {
        ReanalyzeSheet(
            accountState = aiState,
            onAnalyze = { provider ->
                showReanalyzeSheet = false
                viewModel.reanalyzeAll(provider)
            },
            onOpenAccount = { showReanalyzeSheet = false; onOpenAccount() },
            onDismiss = { showReanalyzeSheet = false },
        )
    }

    // 빈 칸이 있어도 저장은 막지 않고, 한 번 확인만 받는다.
    state.confirmMissingCount?.let { count ->
        val savableCount = batch?.savable?.size ?: 0
        // count is the number of entries with blank fields, and savableCount picks the wording.
        // Confirming saves with allowIncomplete = true, so this check does not come back for the
        // same save.
        ConfirmDialog(
            title = "비어 있는 항목이 있어요",
            message = if (savableCount <= 1) {
                "날짜·금액·품목 중 비어 있는 칸이 있어요. 그래도 저장할까요? 나중에 기록을 눌러 언제든 고칠 수 있어요."
            } else {
                "${count}건에 비어 있는 칸(날짜·금액·품목)이 있어요. 그래도 모두 저장할까요? 나중에 언제든 고칠 수 있어요."
            },
            confirmLabel = if (savableCount <= 1) "그대로 저장" else "모두 저장",
            cancelLabel = "계속 입력",
            onConfirm = { viewModel.save(allowIncomplete = true) },
            onDismiss = viewModel::dismissConfirmMissing,
        )
    }
}
