package com.velnerio.feature.inventory.ui.list

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velnerio.core.export.ExportFormat
import com.velnerio.core.export.ExportLauncher
import com.velnerio.core.export.PdfWriter
import com.velnerio.core.export.XlsxWriter
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.CollapsingTitleState
import com.velnerio.core.ui.components.FlexHeaderLink
import com.velnerio.core.ui.components.FlexHeaderLinks
import com.velnerio.core.ui.components.FlexTabHeader
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.showFlexSnackbar
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.feature.inventory.export.InventoryExport
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Parts are joined with " · ", for example period, then category label, then the trimmed query; a
 * blank query adds nothing.
 */
private fun inventoryListPanePeriodText(state: State<InventoryListUiState>): String =
    buildString {
        append(
            inventoryListUiState(state).period.describe(
                inventoryListUiState(state).today, inventoryListUiState(state).filtered,
            ),
        )
        inventoryListUiState(state).category?.let { append(" · " + it.label) }
        if (inventoryListUiState(state).query.isNotBlank()) {
            append(" · '" + inventoryListUiState(state).query.trim() + "' 검색")
        }
    }

private fun inventoryListPaneExport(
    launcher: ExportLauncher,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    state: State<InventoryListUiState>,
    includeImages: MutableState<Boolean>,
    ctx: Context,
    format: ExportFormat,
    share: Boolean,
) {
    // Only one export runs at a time; a second request just shows a notice and creates no file.
    if (launcher.isWorking) {
        scope.launch { snackbar.showFlexSnackbar("파일을 만들고 있어요. 잠시만 기다려 주세요") }
        return
    }
    val filtered = inventoryListUiState(state).filtered
    // An empty filtered list gives a warning and no file, so neither format is ever written with
    // zero rows.
    if (filtered.isEmpty()) {
        scope.launch { snackbar.showFlexSnackbar("내보낼 기록이 없어요", tone = BannerTone.Warning) }
        return
    }
    val today = inventoryListUiState(state).today
    val period = inventoryListPanePeriodText(state)
    val fileName = InventoryExport.fileName(
        inventoryListUiState(state).period.fileTag(today),
        format,
    )
    // The toggle is read once here, so the file matches the option at the moment of the tap even
    // if it changes while the writer runs.
    val withImages = includeImages.value
    val writerBlock: suspend (OutputStream) -> Unit = when (format) {
        ExportFormat.XLSX -> { stream ->
            XlsxWriter.write(stream, InventoryExport.xlsxSheets(filtered, period))
        }
        ExportFormat.PDF -> { stream ->
            // 사진을 넣을 때만 사진 파일을 먼저 준비한다.
            val scans = if (!withImages) emptyMap()
                else InventoryExport.prepareScanFiles(filtered, ctx.inventoryScanLambda())
            PdfWriter.write(
                ctx,
                stream,
                InventoryExport.pdfSpec(
                    filtered,
                    period,
                    withImages,
                    today,
                    resolveScan = {
                            name -> scans[name] ?: InventoryExport.scanFileForExport(name)
                    },
                ),
            )
        }
    }
    // Share and save-as use the same name and writer block and differ only in where the stream
    // goes.
    if (share) {
        launcher.share(fileName, format, writerBlock)
    } else {
        launcher.saveAs(fileName, format, writerBlock)
    }
}

private fun inventoryListPaneOpenExport(
    working: Boolean,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    state: State<InventoryListUiState>,
    exportOptionsOpen: MutableState<Boolean>,
) {
    // Checks run in the same order as in the export itself: busy first, then empty, and only then
    // do the options open.
    if (working) {
        scope.launch { snackbar.showFlexSnackbar("준비하고 있어요. 잠시만 기다려 주세요") }
    } else if (inventoryListUiState(state).filtered.isEmpty()) {
        scope.launch { snackbar.showFlexSnackbar("내보낼 기록이 없어요", tone = BannerTone.Warning) }
    } else {
        exportOptionsOpen.value = true
    }
}

@Composable
private fun inventoryListPaneTitle(
    showOwnBack: Boolean,
    screenActive: Boolean,
    collapsing: CollapsingTitleState,
    onBack: () -> Unit,
    links: List<FlexHeaderLink>,
) {
    if (showOwnBack) {
        FlexTabHeader("재고") { FlexHeaderLinks(links) }
    } else {
        FlexTopBar(
            title = "재고",
            onBack = onBack,
            background = FlexColors.grey100,
            scrolled = collapsing.isScrolled,
            hasAction = screenActive || collapsing.isCollapsed,
            showDivider = false,
        ) { FlexHeaderLinks(links) }
    }
}
