/*
 * Shows one saved contract: its scan, a meta line, a delete action and an editable table of
 * fields, with save or revert while edits are pending, plus export as a file or share.
 * ContractDetailPane reads every value from the ContractDetailViewModel state flow and sends each
 * user action back to the ViewModel. It turns state flags such as deleted, dirty, message and
 * justSaved into host callbacks, snackbars and overlays. Local saveable flags decide which bottom
 * sheet is open: the field editor, delete confirmation, exit confirmation or export options. The
 * private composables below only render pieces of that state.
 */
package com.velnerio.feature.contract.ui.detail

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.export.ExportFormat
import com.velnerio.core.export.ExportOptionsSheet
import com.velnerio.core.export.ExportSummaryCard
import com.velnerio.core.export.ExportSwitchRow
import com.velnerio.core.export.rememberExportLauncher
import com.velnerio.core.scan.ImageActions
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexBottomActionBar
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexSkeletonPage
import com.velnerio.core.ui.components.FlexSnackbarHost
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.feature.contract.ContractDeps
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.domain.ContractExport
import com.velnerio.feature.contract.ui.common.CenteredScrollBox
import com.velnerio.feature.contract.ui.common.ContractFieldEditor
import com.velnerio.feature.contract.ui.common.ContractValueTable
import com.velnerio.feature.contract.ui.common.LocalExportAllowed
import com.velnerio.feature.contract.ui.common.SaveSuccessOverlay
import com.velnerio.feature.contract.ui.common.ScanAndTableLayout
import com.velnerio.feature.contract.ui.common.TableHeader
import com.velnerio.feature.contract.ui.common.contractEditedBadge
import com.velnerio.feature.contract.ui.common.ctaEnter
import com.velnerio.feature.contract.ui.common.ctaExit
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.launch

/**
 * 계약서 상세 — 스캔과 항목 표를 보여 주고, 항목 수정·저장/되돌리기, 내보내기, 삭제를 다룬다.
 *
 * - 본문: 스캔(갤러리 저장 · 공유) → 메타라인 → 계약서 삭제, 그리고 항목 표(편집 가능 셀).
 * - 수정 중엔 저장/되돌리기 하단 바가 뜨고, 뒤로 가기는 나가기 확인 시트로 가로챈다.
 *
 * [visitKey]는 ViewModel 키에 들어가, 같은 id를 다시 열어도 상태를 새로 만든다.
 */
@Composable
fun ContractDetailPane(
    deps: ContractDeps,
    contractId: Long,
    visitKey: Long,
    onBack: (() -> Unit)?,
    onLeave: () -> Unit,
    onClose: () -> Unit,
    onOpenViewer: (
        path: String,
        title: String,
        filename: String,
    ) -> Unit,
    onDirtyChange: (Boolean) -> Unit,
) {
    // The factory's initializer runs only when no ViewModel exists yet for this key in the current
    // store. Later recompositions with the same contractId and visitKey reuse the same instance
    // and its draft.
    val viewModel: ContractDetailViewModel = viewModel(
        key = "contract.detail.$contractId.$visitKey",
        factory = viewModelFactory {
            initializer {
                ContractDetailViewModel(
                    contractId = contractId,
                    appContext = deps.appContext,
                    repository = deps.repository,
                )
            }
        },
    )
    // Collection pauses while the lifecycle is below STARTED. Every branch below reads from this
    // one snapshot: loading, record, draft, dirty, saving, deleting, deleted, message and image
    // flags.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val snackbarHost = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val exportLauncher = rememberExportLauncher(snackbarHost)
    // These sheet flags are rememberSaveable, so a configuration change such as rotation keeps an
    // open sheet open and keeps the field being edited.
    var editingField by rememberSaveable { mutableStateOf<ContractField?>(null) }
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    var confirmExit by rememberSaveable { mutableStateOf(false) }
    var showExport by rememberSaveable { mutableStateOf(false) }
    // The image toggle lives here, not inside the export sheet, so the last choice survives
    // closing and reopening the sheet on this screen. It starts as true.
    var exportIncludeImage by rememberSaveable { mutableStateOf(true) }
    // 삭제가 끝나면 최신 onClose로 닫는다.
    val currentOnClose by rememberUpdatedState(onClose)
    // 하단 바 전환 애니메이션에 쓰는 reduced-motion 설정.
    val reducedMotion = rememberReducedMotion()
    // dirty를 host에 알린다. rememberUpdatedState로 감싸 항상 최신 콜백을 호출한다.
    val currentOnDirtyChange by rememberUpdatedState(onDirtyChange)
    // This runs when deleted flips to true after a successful delete. Calling through
    // currentOnClose uses the host's latest lambda even though the effect is keyed only on the
    // flag.
    LaunchedEffect(state.deleted) {
        if (state.deleted) currentOnClose()
    }
    // This also runs on first composition, so the host receives the initial dirty value before any
    // edit. After that it fires on every change.
    LaunchedEffect(state.dirty) {
        currentOnDirtyChange(state.dirty)
    }
    // 화면을 떠나면 host의 dirty 표시를 해제한다.
    DisposableEffect(Unit) {
        // The Unit key makes this run once. onDispose fires when the pane leaves composition, so a
        // host dirty marker cannot outlive the screen.
        onDispose { currentOnDirtyChange(false) }
    }
    // The message is consumed before it is shown, so recomposition does not show it twice. If
    // consuming clears state.message, that key change cancels this effect. Launching showSnackbar
    // in the outer remembered scope keeps the snackbar alive anyway.
    LaunchedEffect(state.message) {
        val message = state.message ?: return@LaunchedEffect
        viewModel.consumeMessage()
        scope.launch { snackbarHost.showSnackbar(message) }
    }
    // 저장 권한이 필요한 기기에서만 WRITE_EXTERNAL_STORAGE를 요청한다.
    val galleryPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // Once permission is granted, the save follows the same ViewModel path as devices that
            // need no permission.
            viewModel.saveImageToGallery()
        } else {
            scope.launch { snackbarHost.showSnackbar("사진 접근 권한이 필요해요") }
        }
    }

    // Saving is two-step on devices that need the storage permission. This function only starts
    // the permission request, and the actual save happens in the launcher callback above.
    fun saveToGallery() {
        if (ImageActions.needsStoragePermission(context)) {
            galleryPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        viewModel.saveImageToGallery()
    }

    // Sharing does nothing when there is no record, no image path, or imageAvailable is false.
    // Each of these cases silently ignores the tap.
    fun share() {
        val r = state.record ?: return
        val path = r.imagePath
        if (path != null && state.imageAvailable) {
            scope.launch {
                ImageActions.shareScan(context, File(path), "계약서 스캔 공유")
            }
        }
    }

    // The viewer title falls back to "계약서 스캔" for a blank name. For example, a name of "월세" gives
    // "월세 계약서". The filename comes from ContractExport.scanDisplayName.
    fun openViewer() {
        val r = state.record ?: return
        val path = r.imagePath
        if (path != null && state.imageAvailable) {
            onOpenViewer(
                path,
                if (r.name.isBlank()) "계약서 스캔" else "${r.name} 계약서",
                ContractExport.scanDisplayName(r),
            )
        }
    }

    // dirty일 때는 시스템 Back을 나가기 확인 시트로 가로챈다.
    BackHandler(enabled = state.dirty && !state.deleted) { confirmExit = true }
    // top bar 뒤로 가기 — dirty면 확인 시트를 열고, 아니면 onBack을 그대로 부른다.
    val backAction: (() -> Unit)? = onBack?.let { back ->
        {
            // state.dirty is read when the button is tapped, not when the lambda is built.
            // backAction is null when onBack is null, and in that case no back button is passed to
            // the top bar.
            if (state.dirty) {
                confirmExit = true
            } else {
                back()
            }
        }
    }
    // This captures the record once per composition, so the smart-cast non-null record can be used
    // inside the else branch and in the export sheet.
    val record = state.record
    Box(modifier = Modifier.fillMaxSize()) {
        // The title falls back to "계약서" when the record is missing or its name is blank. The
        // subtitle is null while no record exists and "계약일 미입력" when the contract has no date.
        Scaffold(
            topBar = {
                FlexTopBar(
                    title = record?.name?.takeIf { it.isNotBlank() } ?: "계약서",
                    subtitle = record?.let { r ->
                        r.contractDate?.let { KoreanFormat.dateLong(it) } ?: "계약일 미입력"
                    },
                    onBack = backAction,
                    containerColor = FlexColors.grey100,
                    actions = {
                        if (record != null && LocalExportAllowed.current) {
                            // The export button appears only once a record is loaded and
                            // LocalExportAllowed is true for this composition.
                            FlexIconButton(
                                icon = Icons.Rounded.IosShare,
                                contentDescription = "내보내기",
                                onClick = { showExport = true },
                            )
                        }
                    },
                )
            },
            bottomBar = {
                // 수정 중 하단 바(저장/되돌리기) — 변경 사항이 있을 때만 뜬다.
                androidx.compose.animation.AnimatedVisibility(
                    visible = state.dirty && !state.deleted,
                    enter = ctaEnter(reducedMotion),
                    exit = ctaExit(reducedMotion),
                    label = "detailSaveBar",
                ) {
                    // The bar exists only while there are unsaved edits on a record that has not
                    // been deleted. Its enter and exit animations follow the reduced-motion
                    // setting.
                    FlexBottomActionBar(containerColor = FlexColors.grey100) {
                        // Revert is disabled during a save, so the draft cannot be reset while a
                        // save of it is still running.
                        FlexSecondaryButton(
                            text = "되돌리기",
                            onClick = viewModel::revert,
                            modifier = Modifier.weight(1f),
                            icon = Icons.AutoMirrored.Rounded.Undo,
                            enabled = !state.saving,
                        )
                        // The wider weight (1.4 against 1) makes save the dominant action. loading
                        // shows progress while state.saving is true.
                        FlexPrimaryButton(
                            text = "저장",
                            onClick = viewModel::save,
                            modifier = Modifier.weight(1.4f),
                            loading = state.saving,
                        )
                    }
                }
            },
            snackbarHost = { FlexSnackbarHost(snackbarHost) },
            containerColor = FlexColors.grey100,
            contentWindowInsets = FlexWindowInsets.systemBars,
        ) { padding: PaddingValues ->
            when {
                // Loading is checked before record == null, so a record that has not arrived yet
                // shows the skeleton rather than the not-found state.
                state.loading -> {
                    DetailSkeleton(Modifier.padding(padding))
                }
                // A null record after loading shows the not-found state. The "돌아가기" action appears
                // only when the host supplied onBack.
                record == null -> {
                    CenteredScrollBox(Modifier.padding(padding)) {
                        EmptyState(
                            title = "계약서를 찾을 수 없어요",
                            message = "삭제되었거나 더 이상 없는 계약서예요.",
                            actionText = if (onBack != null) "돌아가기" else null,
                            onAction = onBack,
                            icon3d = FlexImages.flatEmpty,
                        )
                    }
                }
                else -> {
                    // The scan area, meta section and field table are passed as slots to one
                    // shared layout. Tapping the scan opens the viewer through openViewer's
                    // checks.
                    ScanAndTableLayout(
                        imagePath = record.imagePath,
                        imageAvailable = state.imageAvailable,
                        onOpenViewer = ::openViewer,
                        innerPadding = padding,
                        showScan = record.hasScan(),
                        scanActions = if (state.imageAvailable) {
                            { ScanActions(state.savingImage, ::saveToGallery, ::share) }
                        } else {
                            // A null slot hides the gallery and share buttons whenever the scan
                            // image cannot be shown.
                            null
                        },
                        footer = {
                            MetaLine(record)
                            Spacer(Modifier.height(FlexV3.cardGap))
                            FlexGroupCard(contentPadding = PaddingValues(vertical = 2.dp)) {
                                // A null onClick while a delete is running blocks a second
                                // confirmation from being opened.
                                FlexMenuRow(
                                    title = "계약서 삭제",
                                    onClick = if (state.deleting) null else ({ confirmDelete = true }),
                                    icon = Icons.Rounded.DeleteOutline,
                                    iconContainer = FlexColors.red50,
                                    iconTint = FlexColors.red500,
                                    titleColor = FlexColors.red600,
                                )
                            }
                        },
                        content = {
                            TableHeader(
                                title = "계약 내용",
                                caption = "항목을 누르면 고칠 수 있어요",
                                trailing = if (record.edited) ({ contractEditedBadge() }) else null,
                            )
                            ContractValueTable(
                                draft = state.draft,
                                onEditField = { editingField = it },
                                enabled = !state.saving && !state.deleting,
                            )
                        },
                    )
                }
            }
        }
        // The overlay sits in the outer Box above the Scaffold. consumeJustSaved is passed so the
        // ViewModel can clear the flag after the overlay runs.
        SaveSuccessOverlay(state.justSaved, viewModel::consumeJustSaved)
    }

    // The editor edits the current draft, not the saved record. Saving hands the edit to the
    // ViewModel and closes the sheet, while dismissing only closes it.
    editingField?.let { field ->
        ContractFieldEditor(
            field = field,
            draft = state.draft,
            onEdit = { edit ->
                viewModel.edit(edit)
                editingField = null
            },
            onDismiss = { editingField = null },
        )
    }

    // The sheet closes before delete starts. Closing the screen happens later, through the deleted
    // effect, only once the ViewModel reports success.
    if (confirmDelete) {
        FlexConfirmSheet(
            title = "계약서를 삭제할까요?",
            message = "계약 정보와 스캔 이미지(원본·보정본)가 함께 삭제되고 되돌릴 수 없어요.",
            confirmText = "삭제하기",
            onConfirm = {
                confirmDelete = false
                viewModel.delete()
            },
            onDismiss = { confirmDelete = false },
            destructive = true,
        )
    }

    // 수정 중 나가기 확인 — 변경을 버리고 나간다.
    if (confirmExit) {
        // Confirming discards the draft and clears the host dirty flag right away rather than
        // waiting for the dirty effect, because navigation follows immediately. It prefers onBack
        // and falls back to onLeave.
        FlexConfirmSheet(
            title = "저장하지 않고 나갈까요?",
            message = "고친 내용이 저장되지 않아요.",
            confirmText = "나가기",
            onConfirm = {
                confirmExit = false
                viewModel.revert()
                currentOnDirtyChange(false)
                if (onBack != null) onBack() else onLeave()
            },
            onDismiss = { confirmExit = false },
            dismissText = "계속 수정",
            destructive = true,
        )
    }

    // The export uses the saved record, not the draft, which is why the sheet is told whether
    // edits are pending.
    if (showExport && record != null) {
        ContractExportSheet(
            record = record,
            imageAvailable = state.imageAvailable,
            dirty = state.dirty,
            includeImage = exportIncludeImage,
            onIncludeImageChange = { exportIncludeImage = it },
            onDismiss = { showExport = false },
            onExport = { format, shareNow, withImage ->
                val name = ContractExport.contractFileName(record, format.extension)
                val appCtx = deps.appContext
                val write: suspend (OutputStream) -> Unit = { out ->
                    // Only a PDF takes the scan, and only with the image option; every other
                    // format is the single-contract workbook.
                    writeContractDocument(out, format, record, appCtx, withImage, deps)
                }
                if (shareNow) {
                    // Share and save-as receive the same file name and writer lambda and differ
                    // only in where the launcher sends the output.
                    exportLauncher.share(name, format, write)
                } else {
                    exportLauncher.saveAs(name, format, write)
                }
            },
        )
    }
}

/**
 * 계약서 내보내기 바텀시트 — 포맷 선택 + 요약 카드 + 스캔 이미지 포함 옵션을 한 시트에서 받는다.
 *
 * - 요약 카드: 이름 + 계약일 + 금액의 한 줄 표기.
 * - 이미지 포함 토글: 스캔 이미지를 확인할 수 있을 때만 노출.
 * - dirty 경고: 미저장 변경이 있으면 시트 안에 인라인 안내.
 */
@Composable
private fun ContractExportSheet(
    record: ContractRecord,
    imageAvailable: Boolean,
    dirty: Boolean,
    includeImage: Boolean,
    onIncludeImageChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    // (포맷, 공유 여부, 이미지 포함 여부)
    onExport: (ExportFormat, Boolean, Boolean) -> Unit,
) {
    // The toggle value and image availability are combined here, so a stale true from a previous
    // visit cannot request the scan when the image is gone.
    ExportOptionsSheet(
        title = "계약서 내보내기",
        onDismiss = onDismiss,
        // 이미지를 확인할 수 없으면 토글과 무관하게 포함하지 않는다.
        onExport = { format, shareNow -> onExport(format, shareNow, includeImage && imageAvailable) },
        extraContent = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // 시트 상단 요약 카드 — 이름·계약일·금액의 한 줄. 비어 있는 필드는 표기 생략.
                val name = record.name.takeIf { it.isNotBlank() } ?: "이름 없음"
                // Empty parts are dropped before joining. A date and an amount give "date ·
                // amount", only one gives that part alone, and neither gives an empty string that
                // takeIf turns into null.
                val detail = listOfNotNull(
                    record.contractDate?.let { KoreanFormat.date(it) },
                    record.amount?.let { KoreanFormat.won(it) },
                ).joinToString(" · ").takeIf { it.isNotBlank() }
                // The card shows "이름 없음" for a blank name, and a null detail line when neither
                // date nor amount is set.
                ExportSummaryCard(label = "내보낼 계약서", title = name, detail = detail)
                // The toggle is hidden when the image is unavailable, while includeImage keeps its
                // last value.
                if (imageAvailable) {
                    ExportSwitchRow(
                        title = "스캔 이미지 포함",
                        checked = includeImage,
                        onCheckedChange = onIncludeImageChange,
                        description = "PDF 뒤에 보정한 스캔을 붙여요",
                    )
                }
                // Pending edits are not part of the exported record, so the sheet warns inline
                // instead of blocking the export.
                if (dirty) {
                    Text(
                        text = "저장하지 않은 변경 사항은 포함되지 않아요.",
                        style = MaterialTheme.typography.bodySmall,
                        color = FlexColors.orange600,
                    )
                }
            }
        },
        subtitle = "PDF나 엑셀로 저장하거나 바로 보낼 수 있어요",
        initialFormat = ExportFormat.PDF,
    )
}

/**
 * Renders the gallery-save and share buttons for the scan. While savingImage is true the save
 * button is disabled and its label changes to "저장 중", so repeated taps cannot start a second save.
 * The share button stays enabled at all times.
 */
@Composable
private fun ScanActions(
    savingImage: Boolean,
    onSave: () -> Unit,
    onShare: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FlexPillButton(
            text = if (savingImage) "저장 중" else "갤러리 저장",
            onClick = onSave,
            enabled = !savingImage,
            icon = Icons.Rounded.PhotoLibrary,
        )
        FlexPillButton(
            text = "공유",
            onClick = onShare,
            icon = Icons.Rounded.Share,
        )
    }
}

/**
 * 계약서 메타 정보 한 줄 — 아이콘과 [ContractExport.metaLine] 요약.
 */
@Composable
private fun MetaLine(record: ContractRecord) {
    // The start padding is FlexV3.textGutter minus FlexV3.screenGutter, with small fixed top and
    // end insets.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = FlexV3.textGutter - FlexV3.screenGutter, top = 4.dp, end = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null, so accessibility services skip this icon and read only the
        // text next to it.
        Icon(
            imageVector = Icons.Rounded.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = FlexColors.grey400,
        )
        Spacer(Modifier.width(6.dp))
        // The text comes from ContractExport.metaLine and is shown in a single small grey style.
        Text(
            text = ContractExport.metaLine(record),
            style = MaterialTheme.typography.bodySmall,
            color = FlexColors.grey500,
        )
    }
}

/**
 * 로딩 중 상세 화면 골격 — 스캔 영역(320dp)과 항목 행(56dp × 4) 블록.
 */
@Composable
private fun DetailSkeleton(modifier: Modifier = Modifier) {
    // The rows are one 320dp block for the scan followed by four 56dp blocks for table rows. The
    // skeleton fills whatever area the padded modifier allows.
    FlexSkeletonPage(
        modifier = modifier.fillMaxSize(),
        blockHeights = listOf(320.dp, 56.dp, 56.dp, 56.dp, 56.dp),
    )
}
