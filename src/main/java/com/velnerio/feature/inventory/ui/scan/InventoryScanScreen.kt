/*
 * Runs the inventory scan flow on one screen. It collects the view model's scan state and AI
 * account state, turns state fields into launches of the document scanner and image picker, and
 * swaps between a start, processing or analyzing stage and a review stage. The review stage shows
 * either one entry's editor or the batch list, depending on whether the editing key still resolves
 * to an entry. Dialogs and sheets are drawn on top, driven by saveable local flags and by nullable
 * state fields such as aiError and confirmMissingCount. Edits, saves and analysis requests go to
 * the view model, while closing, finishing, image viewing and account setup go to the caller's
 * callbacks.
 */
package com.velnerio.feature.inventory.ui.scan

import com.velnerio.core.scan.ScanSource
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.FlexImages
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.scan.ScanProcessingView
import com.velnerio.feature.inventory.ui.common.InventoryAnalysisView
import com.velnerio.feature.inventory.ui.common.singleLoggedInProvider
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Scaffold
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.FlexBottomActionBar
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexRowIconStyle
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexSnackbarHost
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.theme.FlexColors
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.rememberCollapsingTitleState
import com.velnerio.feature.inventory.ui.common.analysisMeta
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.FlexPageTitle
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.feature.inventory.model.DraftEvent
import com.velnerio.feature.inventory.ui.editor.RecordEditor

/**
 * Hosts the whole scan flow. onSaved gets the saved record ids, or an empty list when savedIds is
 * null when the overlay finishes. onOpenViewer takes an image path and a title.
 */
@Composable
fun InventoryScanScreen(
    viewModel: InventoryScanViewModel,
    onClose: () -> Unit,
    onSaved: (List<Long>) -> Unit,
    onOpenViewer: (imagePath: String, title: String) -> Unit,
    onOpenAccount: () -> Unit,
) {
    // Both flows are collected with the lifecycle, so this screen stops following them while it is
    // below the started state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val aiState by viewModel.aiState.collectAsStateWithLifecycle()

    // One host is remembered for the whole screen and passed to both review scaffolds, so a
    // snackbar started here shows in whichever one is on screen.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // These flags and keys are saveable, so an open confirmation or sheet comes back after the
    // activity is recreated. The nullable ones hold the image id or entry key the sheet is about.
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
        // The scanner opens only in the SCANNER phase and only while scannerLaunched is false. The
        // view model is told before the launch, so the effect, which is keyed on both fields, does
        // not open a second scanner when it runs again.
        if (state.phase == ScanPhase.SCANNER && !state.scannerLaunched) {
            viewModel.onScannerLaunched()
            scannerHandle.launch()
        }
    }
    // Each non-null pickRequest opens the picker once with that request. The view model is told
    // first so it can record that the picker is already open.
    LaunchedEffect(state.pickRequest) {
        state.pickRequest?.let { request ->
            viewModel.onPickerLaunched()
            pickerHandle.pick(request)
        }
    }
    // The closed flag is turned into the caller's onClose, so the view model can end the screen
    // without holding a callback.
    LaunchedEffect(state.closed) { if (state.closed) onClose() }
    // The message is consumed before it is shown. If consuming clears it, the key change would
    // cancel this effect's coroutine, so the suspending showSnackbar runs in the screen's own
    // scope, which outlives that restart.
    LaunchedEffect(state.message) {
        state.message?.let { text ->
            viewModel.consumeMessage()
            scope.launch { snackbar.showSnackbar(text) }
        }
    }

    // 뒤로 가기 — 열린 entry를 먼저 닫는다. 스캔 전체 폐기는 한 번 더 확인받는다.
    BackHandler(enabled = state.phase == ScanPhase.REVIEW && state.openEntryKey != null) {
        // With an entry open in review, back closes that entry instead of leaving.
        viewModel.closeEntry()
    }
    // This handler is enabled only when no entry is open, so the two handlers never compete. Back
    // then asks before dropping an unsaved scan. While saving is locked, back has no handler here.
    BackHandler(
        enabled = state.hasUnsavedScan && !state.saveLocked && state.openEntryKey == null,
    ) {
        confirmAbandon = true
    }

    // 장 전체 다시 분석 — 다른 공급자를 고를 수 있으면 시트를 먼저 띄운다.
    val onAiRetry: () -> Unit = {
        val provider = aiState.activeProvider ?: AiProvider.CLAUDE
        if (aiState.usableAlternativeTo(provider) != null) {
            // When another usable provider exists besides the current one, the user picks from the
            // sheet. For example, with an active provider and one more signed-in provider, the
            // sheet opens.
            showReanalyzeSheet = true
        } else {
            // With no alternative, everything is analyzed again with the active provider, or
            // CLAUDE when none is active.
            viewModel.reanalyzeAll(provider)
        }
    }

    val batch = state.batch
    // This is true only for a batch with at least one image. It chooses between the review stage
    // and the earlier stages, and it decides whether the source sheet shows.
    val hasImages = batch != null && batch.images.isNotEmpty()

    Box(modifier = Modifier.fillMaxSize()) {
        // The new stage fades in over 220 ms while the old one fades out over 150 ms. The content
        // is re-created only when the stage value changes, not on every state change.
        AnimatedContent(
            targetState = ScanStages.stage(state.phase, hasImages),
            transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(150)) },
            label = "scan-stage",
        ) { stage ->
            when (stage) {
                // Review shows the editor or the list. Every other stage goes to
                // ProcessingContent, which works out the stage again from the same state.
                ScanStage.Review -> ReviewContent(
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
                    viewModel = viewModel,
                    onAbandon = { confirmAbandon = true },
                    onClose = onClose,
                )
            }
        }

        // 저장 성공 — 끝나면 저장한 기록으로 넘어간다.
        SaveSuccessOverlay(
            visible = state.savedIds != null,
            onFinished = { onSaved(state.savedIds.orEmpty()) },
        )
    }

    // Whether the "add more photos" source sheet shows depends only on the phase and on whether
    // images already exist. A pick or dismiss goes straight to the view model.
    val showSourceSheet = ScanStages.showSourceSheet(state.phase, hasImages)

    if (showSourceSheet) {
        ScanSourceSheet(
            options = ScanSourceDefaults.options(cameraDescription = "종이 한 장을 카메라로 깔끔하게 스캔해요"),
            title = "사진을 더 가져올까요?",
            subtitle = "거래명세서·영수증 사진이나 컴퓨터 엑셀 화면을 찍은 사진 모두 돼요",
            onPick = viewModel::onSourcePicked,
            onDismiss = viewModel::dismissChooser,
        )
    }

    // The intro sheet shows only in the INTRO phase. Its skip toggle is stored through the view
    // model, and the start button asks the view model to scan.
    if (state.phase == ScanPhase.INTRO) {
        ScanIntroSheet(
            skipNextTime = state.skipTips,
            onSkipNextTimeChange = viewModel::onSkipTipsChange,
            title = "거래명세서를 스캔할게요",
            subtitle = "거래명세서·영수증·납품서 한 장을 반듯하게 찍어 주세요",
            onStart = viewModel::requestScan,
            onDismiss = viewModel::dismissIntro,
        )
    }

    // 스캔 관리 — 편집 중인 기록이 있으면 그 사진을 기준으로 동작한다.
    if (showScanManage && batch != null) {
        // The sheet acts on the entry being edited. editingKey can point at an entry even when
        // openEntryKey is null, and a key that no longer resolves gives null.
        val entry = state.editingKey?.let { batch.entry(it) }
        // If the entry's image is not in the batch, the image-specific actions below are left out.
        val image = entry?.let { batch.image(it.imageId) }
        InventoryActionSheet(
            title = "스캔 관리",
            onDismiss = { showScanManage = false },
            actions = buildList {
                // The reanalyze action has three outcomes. In a batch of 3 images with an entry
                // being edited, it asks to reanalyze only that photo. In a single-image batch with
                // edits made by hand, it first warns that those edits will be replaced. Otherwise
                // it goes to onAiRetry, which may still open the provider sheet.
                add(
                    SheetAction(
                        icon = Icons.Rounded.AutoAwesome,
                        title = if (image != null && batch.total > 1) "이 사진 다시 분석" else "다시 분석",
                        description = "같은 사진을 AI가 다시 읽어요",
                        onClick = {
                            if (image != null && batch.total > 1) {
                                confirmReanalyzeImageFor = image.id
                            } else if (viewModel.hasUserChanges()) {
                                confirmReanalyze = true
                            } else {
                                onAiRetry()
                            }
                        },
                    ),
                )
                // Adding more photos is always offered, whatever is being edited.
                add(
                    SheetAction(
                        icon = Icons.Rounded.AddPhotoAlternate,
                        title = "사진 더 추가",
                        description = "카메라·갤러리·파일에서 더 가져와요",
                        tone = PastelTone.Green,
                        onClick = viewModel::addMore,
                    ),
                )
                (image ?: batch.images.singleOrNull())?.let { img ->
                    add(
                        SheetAction(
                            icon = Icons.Rounded.ZoomOutMap,
                            title = "사진 크게 보기",
                            description = "보정본과 원본을 비교해요",
                            tone = PastelTone.Green,
                            onClick = { onOpenViewer(img.imagePath, img.label) },
                        ),
                    )
                }
                // 저장할 기록이 하나뿐이면 뺄 수 없다.
                if (entry != null && batch.savable.size > 1) {
                    // Removing an entry needs an edited entry and at least two savable records.
                    // With 2 savable records it is offered; with 1 it is not, so at least one
                    // record is always left to save.
                    add(
                        SheetAction(
                            icon = Icons.Rounded.RemoveCircleOutline,
                            title = "이 기록 빼기",
                            description = "이 기록만 저장하지 않아요",
                            destructive = true,
                            onClick = { viewModel.removeEntry(entry.key) },
                        ),
                    )
                }
                // Cancelling everything does not discard at once. It opens the same abandon
                // confirmation as the back button.
                add(
                    SheetAction(
                        icon = Icons.Rounded.DeleteOutline,
                        title = "모두 취소",
                        description = "저장하지 않고 가져온 사진을 지워요",
                        destructive = true,
                        onClick = { confirmAbandon = true },
                    ),
                )
            },
        )
    }

    // 기록의 품목을 다른 분류로 옮긴다. 기록이 사라졌으면 시트를 닫는다.
    moveItemsFor?.let { key ->
        val moveEntry = batch?.entry(key)
        // The key can outlive its entry, for example after the entry is removed. In that case the
        // sheet is not drawn.
        if (moveEntry != null) {
            MoveItemsSheet(
                draft = moveEntry.draft,
                onMove = { items, category ->
                    viewModel.moveItems(key, items, category)
                    moveItemsFor = null
                },
                onDismiss = { moveItemsFor = null },
            )
        } else {
            // A stale key is cleared, so the sheet stays closed even if an entry later takes the
            // same key.
            moveItemsFor = null
        }
    }

    // The dialog shows while aiError is set. The provider it is about comes from the error, then
    // from the active provider, then falls back to CLAUDE. That provider is the one the dialog
    // offers an alternative to.
    state.aiError?.let { error ->
        val provider = error.provider
            ?: aiState.activeProvider
            ?: AiProvider.CLAUDE
        // Each action clears the error before it acts, so the dialog does not reopen over a retry,
        // a reanalysis or the account screen.
        AiErrorDialog(
            error = error,
            onDismiss = viewModel::dismissAiError,
            onRetry = {
                viewModel.dismissAiError()
                viewModel.retry()
            },
            alternative = aiState.usableAlternativeTo(provider),
            onAlternative = { alternative ->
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
        // A missing batch counts as zero images. For 0 or 1 image the message is in the singular;
        // for 3 it names "3장".
        val count = batch?.images?.size ?: 0
        // The view model's discard runs first, and only then is the flag cleared. Dismissing only
        // clears the flag and keeps the scan.
        FlexConfirmSheet(
            title = "가져오기를 취소할까요?",
            message = if (count <= 1) {
                "저장하지 않은 스캔 이미지(원본과 보정본)와 입력한 내용이 삭제돼요."
            } else {
                "저장하지 않은 사진 ${count}장(원본과 보정본)과 입력한 내용이 모두 삭제돼요."
            },
            confirmText = "삭제하고 나가기",
            dismissText = "계속하기",
            destructive = true,
            onConfirm = { viewModel.discard(); confirmAbandon = false },
            onDismiss = { confirmAbandon = false },
        )
    }

    // 이미 손본 장을 다시 분석하면 손본 내용이 덮인다.
    if (confirmReanalyze) {
        // Confirming runs onAiRetry, so even after this warning the provider sheet can still come
        // up when an alternative provider exists.
        ConfirmDialog(
            title = "다시 분석할까요?",
            message = "직접 고친 내용이 새 분석 결과로 바뀌어요.",
            confirmText = "다시 분석",
            onConfirm = { confirmReanalyze = false; onAiRetry() },
            onDismiss = { confirmReanalyze = false },
            icon = Icons.Rounded.AutoAwesome,
        )
    }

    // The per-image confirmation holds the image id. Confirming clears it before asking the view
    // model to retry only that image. The message says the current content is kept if the photo
    // can't be read again.
    confirmReanalyzeImageFor?.let { imageId ->
        FlexConfirmSheet(
            title = "이 사진을 다시 분석할까요?",
            message = "이 사진에서 직접 고친 내용이 새 분석 결과로 바뀌어요. 다시 읽지 못하면 지금 내용을 그대로 남겨 둬요.",
            confirmText = "다시 분석",
            dismissText = "그대로 두기",
            onConfirm = { confirmReanalyzeImageFor = null; viewModel.retryImage(imageId) },
            onDismiss = { confirmReanalyzeImageFor = null },
        )
    }

    // Picking a provider closes the sheet and reanalyzes the whole batch with it. Opening the
    // account screen also closes the sheet first.
    if (showReanalyzeSheet) {
        ReanalyzeSheet(
            state = aiState,
            onPick = { provider ->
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
        // A non-null confirmMissingCount means a save found empty fields. The wording follows the
        // savable count, not the missing count. With 1 savable record it is the singular form;
        // with 4 savable records and 2 incomplete ones it reads "2건" and asks to save them all.
        // Confirming saves again with confirmedMissing set to true.
        ConfirmDialog(
            title = "비어 있는 항목이 있어요",
            message = if (savableCount <= 1) {
                "날짜·금액·품목 중 비어 있는 칸이 있어요. 그래도 저장할까요? 나중에 기록을 눌러 언제든 고칠 수 있어요."
            } else {
                "${count}건에 비어 있는 칸(날짜·금액·품목)이 있어요. 그래도 모두 저장할까요? 나중에 언제든 고칠 수 있어요."
            },
            confirmText = if (savableCount <= 1) "그대로 저장" else "모두 저장",
            dismissText = "계속 입력",
            onConfirm = { viewModel.save(confirmedMissing = true) },
            onDismiss = viewModel::dismissConfirmMissing,
        )
    }
}

// Review stage: the open entry's editor, otherwise the batch list.
@Composable
private fun ReviewContent(
    state: ScanUiState,
    accountState: AiAccountState,
    viewModel: InventoryScanViewModel,
    snackbar: SnackbarHostState,
    onBack: () -> Unit,
    onManageScan: () -> Unit,
    onMoveItems: (Long) -> Unit,
    onOpenViewer: (String, String) -> Unit,
    onOpenAccount: () -> Unit,
) {
    // Without a batch there is nothing to review, so nothing is drawn.
    val batch = state.batch ?: return
    val openKey = state.editingKey
    // An entry editor opens only when the key still resolves to an entry; otherwise the batch list
    // is shown.
    val openEntry = if (openKey != null) batch.entry(openKey) else null
    // An entry opened from the list has an openEntryKey. The default single entry has only
    // editingKey. The back action below uses that difference.
    if (openEntry != null) {
        // Back from an opened entry returns to the list. Back from the default entry leads to the
        // abandon confirmation, because there is no list to go back to.
        EntryEditorStage(
            state = state,
            batch = batch,
            entry = openEntry,
            aiState = accountState,
            snackbar = snackbar,
            viewModel = viewModel,
            // An explicitly opened entry closes back to the list; the single default entry leaves.
            onBack = { if (state.openEntryKey != null) viewModel.closeEntry() else onBack() },
            onMore = onManageScan,
            onMoveItems = { onMoveItems(openEntry.key) },
            onOpenViewer = onOpenViewer,
            onOpenAccount = onOpenAccount,
        )
    } else {
        // The list gets the caller's back action directly, which opens the abandon confirmation.
        BatchStage(
            state = state,
            batch = batch,
            aiState = accountState,
            snackbar = snackbar,
            viewModel = viewModel,
            onBack = onBack,
            onMore = onManageScan,
            onOpenViewer = onOpenViewer,
            onOpenAccount = onOpenAccount,
        )
    }
}

// Start, processing and analyzing stages.
@Composable
private fun ProcessingContent(
    state: ScanUiState,
    viewModel: InventoryScanViewModel,
    onAbandon: () -> Unit,
    onClose: () -> Unit,
) {
    // The stage is worked out from the same phase and image test as the caller. While the outgoing
    // content fades out, it can be recomposed with newer state whose stage is already Review.
    when (ScanStages.stage(state.phase, state.batch?.images?.isNotEmpty() == true)) {
        // Closing from the start stage asks for confirmation only when an unsaved scan exists;
        // otherwise it leaves at once.
        ScanStage.Start -> StartStage(
            phase = state.phase,
            importProgress = state.importProgress,
            onClose = { if (state.hasUnsavedScan) onAbandon() else onClose() },
            onPickSource = viewModel::onSourcePicked,
        )
        // The processing view is drawn only while state.processing is set, so otherwise the top
        // bar shows over an empty body. Back asks before abandoning the scan.
        ScanStage.Processing -> FlowStage(onBack = onAbandon) { inner ->
            state.processing?.let { processing ->
                ScanProcessingView(
                    originalPath = processing.originalPath,
                    cleanPath = processing.cleanPath,
                    phase = processing.phase,
                    modifier = Modifier.padding(inner),
                    onFinished = InventoryStartAnalysis(viewModel),
                )
            }
        }
        ScanStage.Analyzing -> FlowStage(onBack = onAbandon) { inner ->
            val batch = state.batch
            // Batch progress is shown only for more than one image; a single image or no batch
            // falls through to the single-analysis view.
            if (batch != null && batch.total > 1) {
                // Batches of two or more images show progress for each image. One image, or no
                // batch at all, uses the single analysis view.
                BatchProgressView(
                    batch = batch,
                    onCancel = viewModel::cancelAnalysis,
                    modifier = Modifier.padding(inner),
                )
            } else {
                // The single view shows the current step, the provider and the start time. Cancel
                // goes to the same cancelAnalysis as the batch view.
                InventoryAnalysisView(
                    step = state.step,
                    provider = state.analyzingProvider,
                    startedAt = state.analysisStartedAt,
                    onCancel = viewModel::cancelAnalysis,
                    modifier = Modifier.padding(inner),
                )
            }
        }
        // Review is drawn by ReviewContent, so this branch draws nothing. It covers the fade-out
        // case above.
        ScanStage.Review -> Unit
    }
}

// Closes the open entry, or asks about unsaved changes when no entry is open.
private fun closeEntryOrPrompt(
    viewModel: InventoryScanViewModel,
    scanState: State<ScanUiState>,
    unsavedDialogOpen: MutableState<Boolean>,
) {
    // openEntryKey is read through the State at call time, so the choice uses the latest state
    // rather than one captured when the caller was composed.
    if (scanState.value.openEntryKey != null) {
        viewModel.closeEntry()
    } else {
        unsavedDialogOpen.value = true
    }
}

/**
 * When exactly one provider is signed in, as singleLoggedInProvider reports it, the whole batch is
 * reanalyzed with that provider. A null result sets the flag, so the caller can show its
 * missing-provider prompt.
 */
private fun reanalyzeAllOrPrompt(
    viewModel: InventoryScanViewModel,
    aiAccountState: State<AiAccountState>,
    providerMissingOpen: MutableState<Boolean>,
) {
    when (val meta = aiAccountState.value.singleLoggedInProvider()) {
        null -> providerMissingOpen.value = true
        else -> viewModel.reanalyzeAll(meta)
    }
}

/**
 * A source choice row: the menu row with a chevron, a plain icon style and 4 dp of side padding.
 * icon3d is passed through as an image resource.
 */
@Composable
private fun SourceRow(title: String, subtitle: String, icon3d: Int, onClick: () -> Unit) {
    FlexMenuRow(
        title = title,
        subtitle = subtitle,
        icon3d = icon3d,
        showChevron = true,
        iconStyle = FlexRowIconStyle.Plain,
        modifier = Modifier.padding(horizontal = 4.dp),
        onClick = onClick,
    )
}

/**
 * Wraps the processing and analyzing stages in a white scaffold with the "재고 추가" top bar. The
 * content lambda gets the scaffold padding and must apply it itself.
 */
@Composable
private fun FlowStage(
    onBack: () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    Scaffold(
        topBar = {
            FlexTopBar(
                title = "재고 추가",
                onBack = onBack,
                containerColor = FlexColors.white,
            )
        },
        containerColor = FlexColors.white,
        contentWindowInsets = FlexWindowInsets.systemBars,
        content = content,
    )
}

@Composable
private fun BatchStage(
    state: ScanUiState,
    batch: ScanBatch,
    aiState: AiAccountState,
    snackbar: SnackbarHostState,
    viewModel: InventoryScanViewModel,
    onBack: () -> Unit,
    onMore: () -> Unit,
    onOpenViewer: (String, String) -> Unit,
    onOpenAccount: () -> Unit,
) {
    // The layout direction is needed to turn the scaffold's start and end padding into absolute
    // values for the list.
    val direction = LocalLayoutDirection.current
    // Only savable entries are counted for the save button.
    val rows = batch.savable
    Scaffold(
        topBar = {
            FlexTopBar(
                title = "입고 내용 확인",
                onBack = onBack,
                containerColor = FlexColors.grey100,
                actions = {
                    FlexIconButton(
                        icon = Icons.Rounded.MoreHoriz,
                        contentDescription = "더 보기",
                        onClick = onMore,
                    )
                },
            )
        },
        bottomBar = {
            FlexBottomActionBar(containerColor = FlexColors.grey100) {
                // The add-photo handler is remembered per view model, so the button gets the same
                // instance on every recomposition. It is disabled while saving is locked.
                val addPhoto = remember(viewModel) { BatchStageAddMore(viewModel) }
                FlexSecondaryButton(
                    text = "사진 추가",
                    onClick = addPhoto,
                    modifier = Modifier.weight(0.4f),
                    icon = Icons.Rounded.AddPhotoAlternate,
                    enabled = !state.saveLocked,
                    containerColor = FlexColors.white,
                )
                // A remembered lambda, for the same reason as the add-photo handler.
                val save = remember(viewModel) { { viewModel.save() } }
                // The label counts savable records: with 3 it reads "모두 저장 (3건)". With none it
                // shows the plain label and the button is disabled. It shows loading while
                // state.saving is set.
                FlexPrimaryButton(
                    text = if (rows.size > 0) "모두 저장 (" + rows.size + "건)" else "모두 저장",
                    onClick = save,
                    modifier = Modifier.weight(0.6f),
                    enabled = rows.isNotEmpty(),
                    loading = state.saving,
                )
            }
        },
        snackbarHost = { FlexSnackbarHost(snackbar) },
        containerColor = FlexColors.grey100,
        contentWindowInsets = FlexWindowInsets.systemBars,
    ) { inner ->
        val actions = BatchReviewActions(
            BatchStageOpenEntry(viewModel),
            BatchStageRemoveEntry(viewModel),
            { viewModel.retryImage(it) },
            BatchStageManualImage(viewModel),
            BatchStageSkipImage(viewModel),
            { onOpenViewer(it.imagePath, it.label) },
            BatchStageConfirmEntry(viewModel),
        )
        // The scaffold padding is copied side by side with 24 dp added at the bottom, so the last
        // row can scroll clear of the bottom bar. The trailing lambda holds content placed with
        // the list.
        BatchReviewList(
            batch,
            actions,
            PaddingValues(
                start = inner.calculateStartPadding(direction),
                top = inner.calculateTopPadding(),
                end = inner.calculateEndPadding(direction),
                bottom = inner.calculateBottomPadding() + 24.dp,
            ),
        ) {
            // Shown when AI was skipped or no AI account is signed in.
            if (state.aiSkipped || (aiState.loaded && !aiState.anyLoggedIn)) {
                // The loaded check keeps the banner hidden until account state has arrived. A
                // skipped AI shows it regardless of accounts. Its action opens the account screen.
                InfoBanner(
                    text = "AI 계정이 없어서 직접 입력해요. 기록을 눌러 날짜·금액·품목을 적어 주세요.",
                    tone = BannerTone.Info,
                    actionText = "AI 연결",
                    onAction = onOpenAccount,
                )
            }
        }
    }
}

@Composable
private fun EntryEditorStage(
    state: ScanUiState,
    batch: ScanBatch,
    entry: BatchEntry,
    aiState: AiAccountState,
    snackbar: SnackbarHostState,
    viewModel: InventoryScanViewModel,
    onBack: () -> Unit,
    onMore: () -> Unit,
    onMoveItems: () -> Unit,
    onOpenViewer: (String, String) -> Unit,
    onOpenAccount: () -> Unit,
) {
    // If the entry's image is missing from the batch, the editor is not drawn at all.
    val image = batch.image(entry.imageId) ?: return
    // An open entry key means an existing record is being edited.
    val isEditing = state.openEntryKey != null

    // This scroll state is shared. The collapsing title watches it, and the editor content scrolls
    // with it, so the top bar title appears only once the page title has scrolled away.
    val scrollState = rememberScrollState()
    // Shares the scroll state with the column below, so the top bar's collapsed look follows the
    // content.
    val titleState = rememberCollapsingTitleState(scrollState)
    // Manual images pass a null provider, so their timing line is built as not coming from AI. The
    // result is used as the compare hint in the subtitle.
    val analysisMeta = analysisMeta(
        image.aiProvider.takeUnless { image.manual },
        image.elapsedMillis,
    )

    // The titles and the back button's description change when a record opened from the list is
    // being edited, rather than the default single record.
    Scaffold(
        containerColor = FlexColors.grey100,
        contentWindowInsets = FlexWindowInsets.systemBars,
        topBar = {
            FlexTopBar(
                title = if (isEditing) "기록 고치기" else "입고 내용 확인",
                onBack = onBack,
                containerColor = FlexColors.grey100,
                titleVisible = titleState.isCollapsed,
                backContentDescription = if (isEditing) "목록으로" else "가져오기 취소",
                actions = {
                    FlexIconButton(
                        icon = Icons.Rounded.MoreHoriz,
                        onClick = onMore,
                        contentDescription = "더 보기",
                    )
                },
            )
        },
        // With several records the editor returns to the list; a lone record saves from here.
        bottomBar = { EntryEditorBottomBar(batch.savable.size > 1, viewModel, state) },
        snackbarHost = { EntryEditorSnackbarHost(snackbar) },
    ) { padding ->
        entryEditorStageContent(
            entry = entry,
            image = image,
            scanState = state,
            model = viewModel,
            onImageClick = onOpenViewer,
            compareHint = analysisMeta,
            scrollState = scrollState,
            onMoveItems = onMoveItems,
            useLabel = batch.total > 1,
            accountState = aiState,
            onConnectAi = onOpenAccount,
            inner = padding,
        )
    }
}

// Bottom bar of the entry editor: a button back to the list when [isCompleted] is set,
// otherwise a save button that shows the saving state.
@Composable
private fun EntryEditorBottomBar(isCompleted: Boolean, model: InventoryScanViewModel, state: ScanUiState) {
    // The bottom bar for the entry editor. It draws one full-width primary button: either close
    // the entry or save, chosen by the caller from the savable count.
    FlexBottomActionBar(containerColor = FlexColors.grey100) {
        // True when more than one record is savable. Then this button only closes the entry, and
        // saving happens from the list.
        if (isCompleted) {
            FlexPrimaryButton(
                text = "\ubaa9\ub85d\uc73c\ub85c",
                onClick = model::closeEntry,
                modifier = Modifier.weight(1f),
            )
        } else {
            // With one savable record, saving happens here, with the same loading state as the
            // list's save button.
            FlexPrimaryButton(
                text = "\uc800\uc7a5",
                onClick = { model.save() },
                modifier = Modifier.weight(1f),
                loading = state.saving,
            )
        }
    }
}

/**
 * Kept apart so the scaffold's snackbar slot stays a single call on the shared host.
 */
@Composable
private fun EntryEditorSnackbarHost(snackbarHostState: SnackbarHostState) {
    FlexSnackbarHost(snackbarHostState)
}

/** 검수 화면 본문 — 인식이 끝난 뒤, 결과를 확인·수정한다. */
@Composable
private fun entryEditorStageContent(
    entry: BatchEntry,
    image: BatchImage,
    scanState: ScanUiState,
    model: InventoryScanViewModel,
    onImageClick: (imagePath: String, label: String) -> Unit,
    compareHint: String?,
    scrollState: ScrollState,
    onMoveItems: () -> Unit,
    useLabel: Boolean,
    accountState: AiAccountState,
    onConnectAi: () -> Unit,
    inner: PaddingValues,
) {
    // AI가 분석한 사진에만 출처 라벨을 붙인다.
    val loadingLabel = if (!image.manual && image.aiProvider != null) "AI 분석" else null
    // reviewMode comes from the screen state, and changes go back to the view model. The editor
    // holds no mode of its own.
    val reviewMode = scanState.reviewMode
    // The callbacks are remembered against their inputs. The draft callback is re-created when the
    // entry changes, so events always carry the key of the entry being shown.
    val onReviewModeChange = remember(model) { model::onReviewModeChange }
    val onDraftEvent = remember(model, entry) {
        { event: DraftEvent -> model.onDraftEvent(entry.key, event) }
    }
    // The image card opens the viewer with this image's path and label. It is re-created if the
    // image or the callback changes.
    val onCardImageClick = remember(onImageClick, image) {
        { onImageClick(image.imagePath, image.label) }
    }
    // loadingLabel, despite its name, is the source badge. It is set only for images that an AI
    // provider analyzed and that were not entered by hand.
    RecordEditor(
        draft = entry.draft,
        imagePath = image.imagePath,
        onEvent = onDraftEvent,
        onOpenViewer = onCardImageClick,
        innerPadding = inner,
        sourceBadge = loadingLabel,
        showValidation = scanState.showValidation,
        scrollState = scrollState,
        header = {
            FlexPageTitle(
                title = if (useLabel) image.label else "내용을 확인해 주세요",
                subtitle = when {
                    // The subtitle is chosen in order. An analysis hint wins. A skipped AI comes
                    // next. With any account signed in, the user is told to type values or
                    // reanalyze. With none signed in, manual entry is assumed.
                    compareHint != null -> "$compareHint · 사진과 비교해 보고 저장해요"
                    scanState.aiSkipped -> "AI 없이 직접 입력하는 중이에요"
                    accountState.anyLoggedIn -> "값을 직접 입력하거나 '다시 분석'을 눌러 주세요"
                    else -> "AI 없이 직접 입력하는 중이에요"
                },
                horizontalPadding = FlexV3.textGutter - FlexV3.screenGutter,
            )
        },
        notices = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
            ) {
                // This banner shows only for a single-image batch, once account state has loaded,
                // and when no account is signed in. The batch list shows its own banner for the
                // multi-image case.
                if (!useLabel && accountState.loaded && !accountState.anyLoggedIn) {
                    InfoBanner(
                        text = "AI를 연결하면 거래명세서를 자동으로 읽어 정리해요.",
                        tone = BannerTone.Info,
                        actionText = "AI 연결",
                        onAction = onConnectAi,
                    )
                }
                // An image's error message is shown as a warning only once its status is DONE.
                image.errorMessage?.takeIf { image.status == ImageStatus.DONE }?.let { msg ->
                    InfoBanner(text = msg, tone = BannerTone.Warning)
                }
                // AI notes attached to the image are shown as a warning titled "AI 메모".
                image.notes?.let { memo -> InfoBanner(text = memo, tone = BannerTone.Warning, title = "AI 메모", icon = Icons.Rounded.AutoAwesome) }
                // The manual-entry badge shows when the image was entered by hand or has no AI
                // provider. This is the opposite of the source-badge test above.
                if (image.manual || image.aiProvider == null) {
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        FlexBadge(
                            text = "직접 입력",
                            icon = Icons.Rounded.EditNote,
                            containerColor = FlexColors.grey100,
                            contentColor = FlexColors.grey700,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "아래 칸을 눌러 바로 입력할 수 있어요",
                            style = MaterialTheme.typography.bodySmall,
                            color = FlexColors.grey500,
                        )
                    }
                }
            }
        },
        onMoveItems = onMoveItems,
        mode = reviewMode,
        onModeChange = onReviewModeChange,
    )
}

/**
 * Shows the start screen for the IMPORTING, PICKING and other pre-review phases. Only the default
 * branch offers the three source choices.
 */
@Composable
private fun StartStage(
    phase: ScanPhase,
    importProgress: ImportProgress?,
    onClose: () -> Unit,
    onPickSource: (ScanSource) -> Unit,
) {
    Scaffold(
        containerColor = FlexColors.white,
        contentWindowInsets = FlexWindowInsets.systemBars,
        topBar = {
            FlexTopBar(
                title = "재고 추가",
                onBack = onClose,
                containerColor = FlexColors.white,
                showDivider = false,
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .contentMaxWidth(),
        ) {
            when (phase) {
                // The title shows the done and total counts only when total is above zero.
                // Otherwise it shows a plain "importing" line.
                ScanPhase.IMPORTING -> {
                    FlexPageTitle(
                        title = if (importProgress != null && importProgress.total > 0) {
                            "사진을 가져오는 중 ${importProgress.done}/${importProgress.total}"
                        } else {
                            "사진을 가져오는 중이에요"
                        },
                        subtitle = "PDF는 쪽마다 한 장으로 가져와요.",
                    )
                    LinearProgressIndicator(
                        progress = {
                            if (importProgress != null && importProgress.total != 0) {
                                // The progress is done over total: 3 of 12 gives 0.25. A missing
                                // progress or a zero total gives 0, which avoids dividing by zero.
                                importProgress.done.toFloat() / importProgress.total
                            } else {
                                0f
                            }
                        },
                        modifier = Modifier
                            .padding(horizontal = 20.dp, vertical = 8.dp)
                            .fillMaxWidth(),
                        color = FlexColors.blue500,
                        trackColor = FlexColors.grey100,
                    )
                }
                // While the picker is open, only a title is shown, with no source rows to tap.
                ScanPhase.PICKING -> FlexPageTitle(
                    title = "사진을 골라 주세요",
                    subtitle = "여러 장을 한 번에 고를 수 있어요 (최대 20장).",
                )
                else -> {
                    // In the SCANNER phase the rows stay visible under a "scanner is opening"
                    // title, so the user can pick again if the scanner does not appear.
                    FlexPageTitle(
                        title = if (phase == ScanPhase.SCANNER) "스캐너를 여는 중이에요" else "재고를 어떻게 가져올까요?",
                        subtitle = if (phase == ScanPhase.SCANNER) {
                            "열리지 않으면 아래에서 다시 골라 주세요."
                        } else {
                            "거래명세서·영수증이나 컴퓨터 엑셀 화면을 찍은 사진을 고르면 AI가 날짜·카테고리별로 정리해요."
                        },
                    )
                    // Each row passes its ScanSource to onPickSource, which the caller wires to
                    // viewModel.onSourcePicked.
                    SourceRow(
                        "카메라로 스캔",
                        "종이 한 장을 카메라로 깔끔하게 스캔해요",
                        FlexImages.flatCamera,
                        { onPickSource(ScanSource.Camera) },
                    )
                    SourceRow(
                        "갤러리에서 가져오기",
                        "여러 장을 한 번에 골라도 돼요 (최대 20장)",
                        FlexImages.flatGallery,
                        { onPickSource(ScanSource.Gallery) },
                    )
                    SourceRow(
                        "파일에서 가져오기",
                        "사진이나 PDF 파일을 골라요",
                        FlexImages.flatFile,
                        { onPickSource(ScanSource.Files) },
                    )
                }
            }
        }
    }
}
