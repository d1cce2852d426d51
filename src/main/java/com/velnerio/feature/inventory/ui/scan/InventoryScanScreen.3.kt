/*
 * Drives the add-inventory flow by rendering whatever `InventoryScanViewModel.state` says and
 * sending user actions back to that model. `ui.phase` picks one of three routes: SAVED passes the
 * saved ids to the caller, the four start phases show a source picker with import progress, and
 * the four review phases show a tab strip over an overview, detail or placeholder. Dialog
 * visibility lives in local `remember` flags that the callbacks set and clear, and the model
 * decides the actual work. Back presses in review go through `onBackAction`, which picks between
 * retrying the image, asking to exit or leaving.
 */
package com.velnerio.feature.inventory.ui.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnerio.core.scan.ScanSource
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexPageTitle
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexDimens
import com.velnerio.core.ui.theme.FlexShapes
import com.velnerio.core.ui.theme.FlexTypography
import org.koin.androidx.compose.koinViewModel

/**
 * Shares passed in `importShares` are imported once on entry. `onEditImage` receives an image's
 * path and label, and `onSavedExit` receives the ids the model reports after saving.
 */
@Composable
internal fun InventoryScanScreen(
    modifier: Modifier = Modifier,
    model: InventoryScanViewModel = koinViewModel(),
    importShares: List<SharedContentPayload> = emptyList(),
    onEditImage: (String, String) -> Unit,
    onPickSource: (ScanSource) -> Unit = {},
    onSavedExit: (List<Long>) -> Unit,
    onExit: () -> Unit,
) {
    // Each new state emission recomposes the screen, and collection pauses while the lifecycle is
    // below STARTED.
    val ui by model.state.collectAsStateWithLifecycle()
    // Saveable, so after a configuration change the flag is still true and the same shares are not
    // imported a second time.
    val consumedShares = rememberSaveable { mutableStateOf(false) }
    // The effect reruns whenever the list changes, but once the flag is true every later list is
    // ignored for the life of this screen state.
    LaunchedEffect(importShares) {
        if (importShares.isNotEmpty() && !consumedShares.value) {
            consumedShares.value = true
            model.importShared(importShares)
        }
    }

    when (ui.phase) {
        // Keyed on `savedIds`, so `onSavedExit` fires once per distinct id list. A null list does
        // nothing while the phase stays SAVED.
        ScanPhase.SAVED -> LaunchedEffect(ui.savedIds) { ui.savedIds?.let(onSavedExit) }
        ScanPhase.START, ScanPhase.IMPORTING, ScanPhase.PICKING, ScanPhase.SCANNER -> {
            // Plain `remember`: the message is dropped on a configuration change and whenever the
            // phase leaves this branch.
            val importError = remember { mutableStateOf<String?>(null) }
            // Clears any pending error each time the phase changes while this branch is shown, for
            // example from IMPORTING back to START.
            LaunchedEffect(ui.phase) { importError.value = null }
            StartStage(
                phase = ui.phase,
                importProgress = ui.importProgress,
                onClose = onExit,
                onPickSource = { source ->
                    if (source == ScanSource.Camera) {
                        // Camera is handled entirely by the model, and the caller's `onPickSource`
                        // is not told about it. Only gallery and file picks reach the caller.
                        model.openCamera()
                    } else {
                        importError.value = null
                        // The error callback is the only way a failure reaches the user here. It
                        // fills `importError`, which opens the dialog below.
                        model.importFrom(
                            source,
                            onError = { message -> importError.value = message },
                        )
                        onPickSource(source)
                    }
                },
            )
            // Shown while a message is set. Both dismissing and the confirm button clear it, which
            // closes the dialog.
            importError.value?.let { message ->
                androidx.compose.material3.AlertDialog(
                    onDismissRequest = { importError.value = null },
                    title = { Text("가져오기 실패") },
                    text = { Text(message) },
                    confirmButton = {
                        androidx.compose.material3.TextButton(onClick = { importError.value = null }) {
                            Text("확인")
                        }
                    },
                )
            }
        }
        ScanPhase.OVERVIEW, ScanPhase.DETECTING, ScanPhase.DETAIL, ScanPhase.CONFIRM -> {
            // Falls back to the first image when there is no active id. For example,
            // `activeImageId` 7 with no image 7 in the batch still yields the first image in the
            // next line.
            val imageId = ui.activeImageId ?: ui.batch.images.firstOrNull()?.id
            val image = ui.batch.images.find { it.id == imageId } ?: ui.batch.images.firstOrNull()
            // The entry is matched by image path, not id. If no entry matches, or there is no
            // image, the first entry is used, and this stays null only when there are no entries.
            val entry = image?.let { img -> ui.entries.find { it.imagePath == img.imagePath } }
                ?: ui.entries.firstOrNull()
            val discardDialog = remember { mutableStateOf(false) }
            val exitDialog = remember { mutableStateOf(false) }
            val retryTarget = remember { mutableStateOf<Int?>(null) }
            val reanalyzeDialog = remember { mutableStateOf(false) }
            // Non-null means the move dialog is open, and the value is the category count it was
            // opened with.
            val moveTotal = remember { mutableStateOf<Long?>(null) }

            // Rebuilt on every recomposition, so it always acts on the image and batch of the
            // latest state.
            val onBack = { onBackAction(image, ui.batch, model, onExit, exitDialog, retryTarget) }

            Scaffold(
                modifier = modifier.fillMaxSize(),
                containerColor = FlexColors.white,
                contentWindowInsets = FlexWindowInsets.systemBars,
                topBar = {
                    ScanTopBar(
                        batch = ui.batch,
                        onMore = { discardDialog.value = true },
                        onClose = onBack,
                    )
                },
            ) { inner ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(inner),
                ) {
                    // Shown in all four review phases. Its label switches to the detecting form
                    // only during DETECTING.
                    BatchTabStrip(
                        batch = ui.batch,
                        activeId = imageId,
                        ui = ui,
                        detectingLabel = ui.phase == ScanPhase.DETECTING,
                        onSelect = model::selectImage,
                    )
                    when (ui.phase) {
                        ScanPhase.DETECTING -> DetectingPlaceholder(Modifier.weight(1f))
                        ScanPhase.OVERVIEW -> OverviewStage(
                            batch = ui.batch,
                            ui = ui,
                            modifier = Modifier.weight(1f),
                            onSelectImage = model::selectImage,
                            onEditImage = { img -> onEditImage(img.imagePath, img.label) },
                            onRemoveImage = model::removeImage,
                            onRemoveEntry = { e -> model.removeEntry(e.key) },
                            onSetMode = model::setMode,
                            onReanalyze = { provider ->
                                if (model.hasUserChanges()) reanalyzeDialog.value = true
                                else model.reanalyzeAll(provider)
                            },
                        )
                        // DETAIL and CONFIRM share one view. Until both an entry and an image
                        // resolve, the placeholder is shown instead.
                        ScanPhase.DETAIL, ScanPhase.CONFIRM -> if (entry != null && image != null) {
                            EntryDetail(
                                entry = entry,
                                ui = ui,
                                image = image,
                                modifier = Modifier.weight(1f),
                                onSelectImage = model::selectImage,
                                onToggle = { key -> model.update { copy(entries = entries.map { if (it.key == key) it.copy(selected = !it.selected) else it }) } },
                                onUpdate = model::updateEntry,
                                onAdd = { model.addEntry() },
                                onRequestMove = { total -> if (total > 1) moveTotal.value = total },
                                onSave = model::save,
                            )
                        } else {
                            DetectingPlaceholder(Modifier.weight(1f))
                        }
                        // The outer `when` never routes these phases here. They are listed only so
                        // this `when` covers every phase.
                        ScanPhase.START, ScanPhase.IMPORTING, ScanPhase.PICKING, ScanPhase.SCANNER, ScanPhase.SAVED -> Unit
                    }
                }
            }

            moveTotal.value?.let { total ->
                val names = List(total.toInt()) { idx ->
                    ui.categories.find { it.id == idx.toLong() + 1 }?.name ?: "카테고리 ${idx + 1}"
                }
                ScanMoveDialog(
                    imageIndex = imageId?.toInt() ?: 0,
                    preselectedItem = entry?.key,
                    categoryNames = names,
                    onDismiss = { moveTotal.value = null },
                    onConfirm = { indexes, target ->
                        moveTotal.value = null
                        model.moveItems(total, indexes, target)
                    },
                )
            }
            if (discardDialog.value) {
                // Discarding goes through the model. The screen only changes once the model's
                // state moves to another phase.
                ScanDiscardDialog(onDismiss = { discardDialog.value = false }, onConfirm = { discardDialog.value = false; model.discard() })
            }
            if (exitDialog.value) {
                ScanExitDialog(onDismiss = { exitDialog.value = false }, onConfirm = { exitDialog.value = false; onExit() })
            }
            retryTarget.value?.let { id ->
                ScanReanalyzeDialog(onDismiss = { retryTarget.value = null }, onConfirm = { retryTarget.value = null; model.retryImage(id) })
            }
            if (reanalyzeDialog.value) {
                ScanProviderDialog(
                    onDismiss = { reanalyzeDialog.value = false },
                    onSelect = { provider -> reanalyzeDialog.value = false; model.reanalyzeAll(provider) },
                    onExit = { reanalyzeDialog.value = false; onExit() },
                )
            }
        }
    }
}

/**
 * Checks the cases in order. In a batch with `total` above 1, back never leaves the screen: an
 * image with its own changes asks first through `retryTarget`, and an unchanged one is retried at
 * once. Otherwise, any change anywhere asks to exit, and with none the screen exits. For example,
 * total 3 with an edited image opens the retry dialog, while total 1 with edits opens the exit
 * dialog.
 */
private fun onBackAction(
    image: BatchImage?,
    batch: ScanBatch,
    model: InventoryScanViewModel,
    onExit: () -> Unit,
    exitDialog: MutableState<Boolean>,
    retryTarget: MutableState<Int?>,
) {
    when {
        image != null && batch.total > 1 && model.hasUserChanges(image.id) ->
            retryTarget.value = image.id
        image != null && batch.total > 1 -> model.retryImage(image.id)
        model.hasUserChanges() -> exitDialog.value = true
        else -> onExit()
    }
}

/**
 * Only called for START, IMPORTING, PICKING and SCANNER. It shows a title for each, and source
 * rows only for START and SCANNER.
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
                                // `done` is converted first so the division is floating point. For
                                // example, 3 of 12 gives 0.25, whereas integer division would stay
                                // 0 until the import finished.
                                importProgress.done.toFloat() / importProgress.total
                            } else {
                                // A missing progress or a zero total draws an empty bar instead of
                                // dividing by zero.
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
                // While the system picker is open only a title is shown, with no source rows to
                // tap again.
                ScanPhase.PICKING -> FlexPageTitle(
                    title = "사진을 골라 주세요",
                    subtitle = "여러 장을 한 번에 고를 수 있어요 (최대 20장).",
                )
                else -> {
                    FlexPageTitle(
                        title = if (phase == ScanPhase.SCANNER) "스캐너를 여는 중이에요" else "재고를 어떻게 가져올까요?",
                        subtitle = if (phase == ScanPhase.SCANNER) {
                            "열리지 않으면 아래에서 다시 골라 주세요."
                        } else {
                            "거래명세서·영수증이나 컴퓨터 엑셀 화면을 찍은 사진을 고르면 AI가 날짜·카테고리별로 정리해요."
                        },
                    )
                    // Each row forwards a fixed `ScanSource` to `onPickSource`, and the screen
                    // decides whether that opens the camera or starts an import.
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

/**
 * Asks before a retry discards the current image's unsaved edits. Tapping outside or Cancel calls
 * `onDismiss`, and the blue button calls `onConfirm`.
 */
@Composable
private fun ScanReanalyzeDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Column {
            // The shadow is applied before the background so both use the same rounded shape.
            // Padding comes last, so the text sits 24 dp inside the white card.
            Column(
                modifier = Modifier
                    .shadow(24.dp, FlexShapes.round24)
                    .fillMaxWidth()
                    .background(FlexColors.white, FlexShapes.round24)
                    .padding(Dp(24.0f)),
                verticalArrangement = Arrangement.spacedBy(FlexDimens.Spacing8),
            ) {
                Text("분석을 다시 진행할까요?", style = FlexTypography.b1sb, color = FlexColors.grey900)
                Text("저장하지 않은 수정사항이 있어요. 다시 진행하면 이 이미지의 수정사항은 사라져요.", style = FlexTypography.b2rg, color = FlexColors.grey700)
            }
            Spacer(Modifier.height(16.dp))
            // The buttons sit below the card, outside its white background, separated by the 16 dp
            // spacer.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Both buttons take weight 1 and split the row evenly. The grey border keeps the
                // white Cancel button visible against the white dialog.
                Button(
                    onClick = onDismiss,
                    shape = FlexShapes.round10,
                    colors = ButtonDefaults.buttonColors(containerColor = FlexColors.white, contentColor = FlexColors.grey900),
                    modifier = Modifier.weight(1f).border(1.dp, FlexColors.grey100, FlexShapes.round10),
                ) { Text("취소", style = FlexTypography.b1sb) }
                Button(
                    onClick = onConfirm,
                    shape = FlexShapes.round10,
                    colors = ButtonDefaults.buttonColors(containerColor = FlexColors.blue500, contentColor = FlexColors.white),
                    modifier = Modifier.weight(1f),
                ) { Text("다시 진행", style = FlexTypography.b1sb) }
            }
        }
    }
}
