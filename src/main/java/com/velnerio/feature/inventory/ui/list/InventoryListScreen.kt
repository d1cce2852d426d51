/*
 * Builds the inventory home screen: a record list pane and, beside it or over it depending on
 * window width, the detail of the selected record, joined by AdaptiveListDetail. The view model's
 * flows (state, stock, query, aiState, selectedId) are collected into Compose State objects and
 * passed down, and taps go back as view model calls such as select, onPeriodChange or
 * onCategoryChange. The list pane fills one LazyColumn with a title, a stock card, an AI hint, a
 * summary card, category chips and a view toggle, followed by records grouped by month or a
 * calendar section. Sheet visibility lives in rememberSaveable flags, so open sheets survive
 * configuration changes. Two further saveable states, a pending record id and a leave flag, hold
 * navigation while the open detail has unsaved edits, until a confirm sheet reverts the edits or
 * is dismissed.
 */
package com.velnerio.feature.inventory.ui.list

import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.rememberWindowWidthClass
import com.velnerio.core.ui.components.AdaptiveListDetail
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.velnerio.feature.inventory.ui.detail.InventoryDetailScreen
import com.velnerio.feature.inventory.ui.detail.InventoryDetailViewModel
import android.content.Context
import androidx.compose.material3.SnackbarHostState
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.export.ExportSummaryCard
import com.velnerio.core.export.ExportSwitchRow
import com.velnerio.core.ui.components.FlexPageTitle
import com.velnerio.core.ui.components.FlexSearchField
import com.velnerio.core.ui.components.SegmentedTabs
import com.velnerio.core.ui.components.appearAnimation
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.PeriodFilter
import java.time.LocalDate
import androidx.compose.foundation.layout.PaddingValues
import com.velnerio.core.ui.components.FlexCard
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexRowIconStyle
import com.velnerio.feature.inventory.model.InventoryCategory
import java.time.YearMonth
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextOverflow
import com.velnerio.core.ui.components.FlexButtonSize
import com.velnerio.core.ui.components.FlexChipOption
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexScrollChips
import com.velnerio.core.ui.components.CountUpText
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.inventory.model.InventoryTotals
import com.velnerio.feature.inventory.ui.common.icon3d
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexIcons
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.feature.inventory.model.ItemsText
import com.velnerio.feature.inventory.model.RecordSyncState
import com.velnerio.feature.inventory.ui.common.colors
import com.velnerio.feature.inventory.ui.common.weekdayTitle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.semantics.contentDescription
import com.velnerio.core.ui.components.Icon3D
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnerio.core.export.ExportOptionsSheet
import com.velnerio.core.export.rememberExportLauncher
import com.velnerio.core.ui.components.FlexSnackbarHost
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.LoadingOverlay
import com.velnerio.core.ui.components.rememberCollapsingTitleState
import com.velnerio.core.ui.navigation.LocalAssistantBarInset
import com.velnerio.core.ui.navigation.OnTabReselect
import com.velnerio.core.ui.navigation.isTabRoot
import com.velnerio.feature.inventory.ui.common.DateRangeSheet
import com.velnerio.feature.inventory.ui.common.LocalExportAllowed
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.unit.LayoutDirection
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.Hairline
import com.velnerio.feature.inventory.model.MonthSection

/**
 * Reads the selection holder without subscribing anything new; the caller still reads state.value,
 * so a composable calling it is recomposed when the id changes.
 */
private fun currentSelectedId(state: MutableState<Long?>): Long? = state.value

/**
 * Read through this helper so every check of the leave flag goes through the same MutableState
 * that setLeaveConfirmOpen writes.
 */
private fun isLeaveConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing true makes InventoryHomeScreen show the leave confirmation sheet on its next
 * composition, and writing false hides it.
 */
private fun setLeaveConfirmOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

@Composable
private fun InventoryHomeContent(
    saveableStateHolder: SaveableStateHolder,
    viewModel: InventoryListViewModel,
    isExpanded: Boolean,
    incomingMessage: String?,
    onMessageShown: () -> Unit,
    hasUnsavedChanges: Boolean,
    leaveConfirmOpen: MutableState<Boolean>,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    selectedIdState: State<Long?>,
    pendingSelectedIdState: MutableState<Long?>,
    onOpenAccount: () -> Unit,
    onOpenStock: (InventoryCategory?) -> Unit,
) {
    // Keeps the list pane's saveable state under the fixed key "inventory.list", so its scroll
    // position and saveable flags are kept while the adaptive layout moves the pane around.
    saveableStateHolder.SaveableStateProvider(key = "inventory.list") {
        // The list highlights a record only in the expanded layout, where list and detail are both
        // visible; in the compact layout the detail covers the list, so no highlight is passed.
        val listSelectedId = if (isExpanded) selectedIdState.value else null
        // With unsaved changes, going back only raises the leaveConfirmOpen flag and never calls
        // onBack.
        val requestBack: () -> Unit = remember(hasUnsavedChanges, leaveConfirmOpen, onBack) {
            {
                // hasUnsavedChanges is a remember key, so this lambda is rebuilt as soon as the
                // dirty flag flips and never acts on a stale value.
                if (hasUnsavedChanges) {
                    setLeaveConfirmOpen(leaveConfirmOpen, true)
                } else {
                    onBack()
                }
            }
        }
        // With unsaved changes, picking a different item is only recorded as pending instead of selected.
        val selectForDetail: (Long) -> Unit =
            remember(hasUnsavedChanges, selectedIdState, pendingSelectedIdState, viewModel) {
                { id ->
                    if (hasUnsavedChanges) {
                        // Reads the current selection when the tap happens, not when the lambda
                        // was built, so the comparison uses the latest id.
                        val current = selectedIdState.value
                        // Example with edits pending on record 7: tapping 9 stores 9 as pending,
                        // which opens the "open another record" confirm sheet; tapping 7 again
                        // just re-selects 7 and keeps the edits.
                        if (current == null || id != current) {
                            pendingSelectedIdState.value = id
                        } else {
                            viewModel.select(id)
                        }
                    } else {
                        viewModel.select(id)
                    }
                }
            }

        // The pane's compact argument receives isExpanded, and back and record taps reach the pane
        // only through the guarded lambdas built above.
        InventoryListPane(
            viewModel,
            listSelectedId,
            isExpanded,
            incomingMessage,
            onMessageShown,
            requestBack,
            onAdd,
            selectForDetail,
            onOpenAccount,
            onOpenStock,
        )
    }
}

/**
 * Draws nothing until both a selected id and its detail view model exist, so an empty selection
 * leaves the detail slot to AdaptiveListDetail's emptyDetail.
 */
@Composable
private fun InventoryHomeDetail(
    selectedId: Long?,
    detailViewModel: InventoryDetailViewModel?,
    isExpanded: Boolean,
    onNavigateBack: () -> Unit,
    viewModel: InventoryListViewModel,
    onOpenViewer: (String, String) -> Unit,
    onOpenAccount: () -> Unit,
) {
    val id = selectedId ?: return
    val vm = detailViewModel ?: return
    // key(id) gives each record its own composition, so the remembered state of one record's
    // detail is dropped when another record is selected.
    key(id) {
        // The back button is shown only in the compact layout, where the detail covers the list
        // and is the only way back to it.
        InventoryDetailScreen(
            viewModel = vm,
            showBackButton = !isExpanded,
            onLeave = remember(isExpanded, onNavigateBack, viewModel) {
                {
                    // Expanded: leaving the detail leaves the whole home screen through
                    // onNavigateBack. Compact: it only clears the selection, which uncovers the
                    // list again.
                    if (isExpanded) onNavigateBack() else viewModel.clearSelection()
                }
            },
            onDeleted = remember(viewModel) { viewModel::clearSelection },
            onOpenViewer = onOpenViewer,
            onOpenAccount = onOpenAccount,
        )
    }
}

private fun revertAndSelect(
    detailViewModel: InventoryDetailViewModel?,
    viewModel: InventoryListViewModel,
    id: Long,
    pendingSelectedIdState: MutableState<Long?>,
) {
    // Clearing the pending id first removes the confirm sheet, which InventoryHomeScreen shows
    // only while this value is non-null.
    pendingSelectedIdState.value = null
    // Throws away the current record's edits before switching, so the old detail's dirty state
    // does not block the new selection.
    detailViewModel?.revert()
    // Selecting after revert means the new record opens with no pending edits from the previous
    // one.
    viewModel.select(id)
}

private fun revertAndClose(
    detailViewModel: InventoryDetailViewModel?,
    onBack: () -> Unit,
    leaveConfirmOpen: MutableState<Boolean>,
) {
    // Hides the leave sheet first, then drops the edits, then leaves the screen; the same order as
    // revertAndSelect.
    setLeaveConfirmOpen(leaveConfirmOpen, false)
    detailViewModel?.revert()
    onBack()
}

/**
 * Builds a one-line scope label: the period description, then " · " with the category label if a
 * category is set, then " · '<trimmed query>' 검색" if the query is not blank. Example: a category
 * filter plus the query "  rice " adds both parts, with the query trimmed to "rice".
 */
private fun inventoryListPanePeriodText(state: State<InventoryListUiState>): String =
    buildString {
        // describe gets today and the filtered list, so the text matches the rows currently shown,
        // not the full record set.
        append(
            state.value.period.describe(
                state.value.today, state.value.filtered,
            ),
        )
        state.value.category?.let { append(" · " + it.label) }
        // A query of only spaces is treated as no search and adds nothing.
        if (state.value.query.isNotBlank()) {
            append(" · '" + state.value.query.trim() + "' 검색")
        }
    }

/**
 * Writes the currently filtered records to XLSX or PDF through the export launcher. share picks
 * the system share flow and false picks a save-as location. Both checks below stop early with a
 * snackbar instead of starting a second or empty export.
 */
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
    // Only one file can be built at a time; a second request while the launcher is busy just shows
    // a wait message.
    if (launcher.isWorking) {
        scope.launch { snackbar.showFlexSnackbar("파일을 만들고 있어요. 잠시만 기다려 주세요") }
        return
    }
    val filtered = state.value.filtered
    // An empty filtered list would give an empty file, so a warning snackbar is shown instead.
    if (filtered.isEmpty()) {
        scope.launch { snackbar.showFlexSnackbar("내보낼 기록이 없어요", tone = BannerTone.Warning) }
        return
    }
    val today = state.value.today
    val period = inventoryListPanePeriodText(state)
    // The file name uses the period's tag for today plus the format, so the same filter gives the
    // same name.
    val fileName = InventoryExport.fileName(
        state.value.period.fileTag(today),
        format,
    )
    // The image switch is read once here, so the writer block keeps the value it had when export
    // started even if the switch changes while the file is written.
    val withImages = includeImages.value
    // The writer block is suspend and takes the launcher's output stream; the launcher decides
    // when to run it and where the bytes go.
    val writerBlock: suspend (OutputStream) -> Unit = when (format) {
        // XLSX has no image step: the sheets are built only from the filtered records and the
        // period label.
        ExportFormat.XLSX -> { stream ->
            XlsxWriter.write(stream, InventoryExport.xlsxSheets(filtered, period))
        }
        // PDF only: scan files are prepared first when images are wanted, and otherwise an empty
        // map is used.
        ExportFormat.PDF -> { stream ->
            // 사진을 넣을 때만 사진 파일을 먼저 준비한다.
            val scans = if (!withImages) emptyMap()
                else InventoryExport.prepareScanFiles(filtered, { path -> scanForExport(ctx, path) })
            // The application context is passed to both scan preparation and PdfWriter, so the
            // writer does not hold the screen's context.
            PdfWriter.write(
                ctx,
                stream,
                InventoryExport.pdfSpec(
                    filtered,
                    period,
                    withImages,
                    today,
                    imageFile = { name -> scans[name] ?: InventoryExport.scanFileForExport(name) },
                ),
            )
        }
    }
    if (share) {
        launcher.share(fileName, format, writerBlock)
    } else {
        launcher.saveAs(fileName, format, writerBlock)
    }
}

/**
 * Decides whether the export options sheet may open: a busy launcher or an empty filtered list
 * shows a snackbar instead, and otherwise it sets the sheet flag.
 */
private fun inventoryListPaneOpenExport(
    working: Boolean,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    state: State<InventoryListUiState>,
    exportOptionsOpen: MutableState<Boolean>,
) {
    if (working) {
        scope.launch { snackbar.showFlexSnackbar("준비하고 있어요. 잠시만 기다려 주세요") }
    } else if (state.value.filtered.isEmpty()) {
        scope.launch { snackbar.showFlexSnackbar("내보낼 기록이 없어요", tone = BannerTone.Warning) }
    } else {
        exportOptionsOpen.value = true
    }
}

/**
 * Picks the top bar. As a tab root it shows a plain header with the action links and no back
 * arrow; otherwise it shows a back bar whose title appears only when screenActive is true or the
 * list title has scrolled away.
 */
@Composable
private fun inventoryListPaneTitle(
    showOwnBack: Boolean,
    screenActive: Boolean,
    collapsing: CollapsingTitleState,
    onBack: () -> Unit,
    links: List<Pair<String, () -> Unit>>,
) {
    if (showOwnBack) {
        FlexTabHeader("재고") { FlexHeaderLinks(links) }
    } else {
        // The pane passes screenActive = false, so the bar's title depends only on
        // collapsing.isCollapsed and does not repeat the large title item while that is on screen.
        FlexTopBar(
            title = "재고",
            onBack = onBack,
            containerColor = FlexColors.grey100,
            titleVisible = screenActive || collapsing.isCollapsed,
            showDivider = false,
        ) { FlexHeaderLinks(links) }
    }
}

// This file holds part of the inventory list screen's top-level functions: the
// item builders for the list header, stock entries, search, summary, category
// and view toggle, plus the export content and the period handlers.
@Composable
private fun LazyItemScope.TitleItem(headerInset: Dp, uiState: State<InventoryListUiState>) {
    // The list already has horizontalInset as padding, so it is taken off here; the title text
    // then sits at FlexV3.textGutter from the screen edge, not at textGutter plus the inset.
    FlexPageTitle(
        title = "재고",
        subtitle = if (uiState.value.totalCount > 0) "입고 기록 ${uiState.value.totalCount}건" else null,
        horizontalPadding = FlexV3.textGutter - headerInset,
    )
}

@Composable
private fun LazyItemScope.StockEntryItem(onActiveCategoryClick: (InventoryCategory?) -> Unit, uiState: State<InventoryListUiState>, stock: State<StockSummary>) {
    // The lambda reads uiState.value when tapped, so the stock screen opens with the category
    // selected at that moment, even though the lambda is remembered only once per state holder.
    val activeCategoryClick = remember(onActiveCategoryClick, uiState) {
        { onActiveCategoryClick(uiState.value.category) }
    }
    StockEntryCard(
        summary = stock.value,
        onClick = activeCategoryClick,
        modifier = Modifier.padding(bottom = FlexV3.cardGap),
    )
}

@Composable
private fun LazyItemScope.SearchItem(viewModel: InventoryListViewModel, searchField: State<String>) {
    // Remembered per view model so FlexSearchField gets the same callback each time and is not
    // recomposed for a new lambda.
    val onSearchFieldChange = remember(viewModel) {
        { searchField: String ->
            viewModel.onQueryChange(searchField)
        }
    }
    // The text shown comes from the separate query flow, not from InventoryListUiState, so typing
    // updates the field without waiting for the filtered state.
    FlexSearchField(
        query = searchField.value,
        onQueryChange = onSearchFieldChange,
        modifier = Modifier.fillMaxWidth().padding(bottom = FlexV3.cardGap),
        placeholder = "품목명이나 금액으로 찾기",
        containerColor = FlexColors.white,
    )
}

@Composable
private fun LazyItemScope.SummaryItem(periodSheetRequest: MutableState<Boolean>, onAdd: () -> Unit, uiState: State<InventoryListUiState>) {
    // The card does not open the sheet itself; it raises a request flag that InventoryListPane's
    // LaunchedEffect turns into periodSheetOpen.
    val onPeriodClick = remember(periodSheetRequest) {
        { periodSheetRequest.value = true }
    }
    SummaryCard(
        state = uiState.value,
        onPeriodClick = onPeriodClick,
        onAdd = onAdd,
        modifier = Modifier.appearAnimation(0, "summary"),
    )
}

@Composable
private fun LazyItemScope.CategoryItem(viewModel: InventoryListViewModel, uiState: State<InventoryListUiState>) {
    // Passing null selects "all categories"; CategoryChips maps chip index 0 to null.
    val onCategorySelected = remember(viewModel) {
        { category: InventoryCategory? -> viewModel.onCategoryChange(category) }
    }
    // The summary card sits above the chips only in list view, so list view gets more top space
    // (14dp) than calendar view (2dp).
    CategoryChips(
        state = uiState.value,
        onSelect = onCategorySelected,
        modifier = Modifier.padding(top = if (uiState.value.view == InventoryView.LIST) 14.dp else 2.dp),
    )
}

@Composable
private fun LazyItemScope.ViewToggleItem(viewModel: InventoryListViewModel, uiState: State<InventoryListUiState>) {
    // Tab index 1 is the calendar view, 0 the list view.
    SegmentedTabs(
        options = listOf("목록", "달력"),
        selectedIndex = if (uiState.value.view == InventoryView.CALENDAR) 1 else 0,
        modifier = Modifier.padding(top = 10.dp, bottom = 12.dp),
        onSelect = remember(viewModel) { { i: Int -> viewModel.onViewChange(if (i == 1) InventoryView.CALENDAR else InventoryView.LIST) } },
        trackColor = FlexColors.grey200,
    )
}

/**
 * Passes only the record's id, so the open callback works with ids and never holds the record
 * object.
 */
private fun InventoryRecordClick(onOpenRecord: (Long) -> Unit, rec: InventoryRecord) = onOpenRecord(rec.id)

@Composable
internal fun InventoryListPaneExportContent(
    period: String,
    count: Int,
    total: Long,
    includeImages: MutableState<Boolean>,
) {
    // Shows the export scope taken from the filtered list: period text, record count and total
    // amount. Below it is the image switch, which writes directly into the shared includeImages
    // state.
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ExportSummaryCard(
            label = "내보낼 범위 (지금 보이는 목록)",
            title = period,
            detail = "${count}건 · ${KoreanFormat.won(total)}",
        )
        // Toggling this flag changes only the PDF output; the XLSX branch of the export never
        // reads it.
        ExportSwitchRow(
            title = "스캔 이미지 포함",
            checked = includeImages.value,
            onCheckedChange = remember(includeImages) { { v: Boolean -> includeImages.value = v } },
            description = "PDF 뒤에 스캔(보정본)을 한 장씩 붙여요 · 엑셀에는 들어가지 않아요",
        )
    }
}

/**
 * Closes the period menu before changing the period, so the menu is gone when the list recomposes
 * with the new filter.
 */
private fun InventoryListPanePeriodSelected(viewModel: InventoryListViewModel, periodMenu: MutableState<Boolean>, f: PeriodFilter) {
    periodMenu.value = false
    viewModel.onPeriodChange(f)
}

/**
 * Wraps the chosen start and end dates in a Custom period; both dates come from the caller as
 * given.
 */
private fun InventoryListPaneCustomPeriodSelected(viewModel: InventoryListViewModel, customPeriod: MutableState<Boolean>, start: LocalDate, end: LocalDate) {
    customPeriod.value = false
    viewModel.onPeriodChange(PeriodFilter.Custom(start = start, end = end))
}

@Composable
private fun AiConnectRow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole row and the trailing pill both call onClick, so either one opens account setup.
    FlexGroupCard(
        modifier = modifier,
        contentPadding = PaddingValues(vertical = 4.dp),
    ) {
        FlexMenuRow(
            icon3d = FlexImages.flatAi,
            iconStyle = FlexRowIconStyle.Plain,
            title = "AI를 연결해 주세요",
            subtitle = "거래명세서를 자동으로 읽어 정리해요",
            onClick = onClick,
            trailing = { FlexPillButton(text = "연결", onClick = onClick, style = FlexPillStyle.Blue) },
        )
    }
}

@Composable
private fun StockEntryCard(summary: StockSummary, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The checks run in order: not yet loaded, no items at all, names to list, then items counted
    // but no names left. Example: loaded with 3 items and names A and B shows "A, B".
    val caption = when {
        !summary.loaded -> "불러오는 중"
        summary.itemCount == 0 -> "입고 기록을 저장하면 품목이 쌓여요"
        summary.names.isNotEmpty() -> summary.names.joinToString(", ")
        else -> "지금 남은 품목이 없어요"
    }
    FlexGroupCard(modifier = modifier, contentPadding = PaddingValues(vertical = 4.dp)) {
        // The item count on the right appears only when it is above zero, so an empty or loading
        // stock shows only the caption.
        FlexMenuRow(
            icon3d = FlexImages.flatInventory,
            iconStyle = FlexRowIconStyle.Plain,
            title = "현재 재고",
            subtitle = caption,
            trailingText = if (summary.itemCount > 0) "${summary.itemCount}개 품목" else null,
            showChevron = true,
            onClick = onClick,
        )
    }
}

/** 요약 카드 제목 — 선택한 기간·분류에 맞춘다. */
private fun summaryTitle(period: PeriodFilter, category: InventoryCategory?, today: LocalDate): String {
    // The suffix carries the category: no category gives just the "입고" word, and a category puts
    // its label in front of it.
    val suffix = if (category == null) "입고" else "${category.label} 입고"
    return when (period) {
        PeriodFilter.ThisMonth -> "${today.monthValue}월 $suffix"
        // YearMonth does the month arithmetic, so in January the previous month comes out as 12
        // and not 0.
        PeriodFilter.LastMonth -> "${YearMonth.from(today).minusMonths(1).monthValue}월 $suffix"
        PeriodFilter.ThisYear -> "${today.year}년 $suffix"
        PeriodFilter.All -> "전체 $suffix"
        is PeriodFilter.Custom -> "${period.chipLabel(today)} $suffix"
    }
}

/**
 * 상단 요약 — 필터가 적용된 합계. 기간·분류를 바꾸면 제목과 금액이 함께 바뀐다.
 */
@Composable
private fun SummaryCard(
    state: InventoryListUiState,
    onPeriodClick: () -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Totals come from the filtered records, so the amount and count change together with the
    // period, category and query.
    val totals = state.filteredTotals

    // Example: 5 filtered records, 2 without an amount, and 4 last month give "5건 · 금액 미확인 2건 · 지난
    // 달 4건 <amount>".
    val caption = buildString {
        append("${totals.count}건")
        if (totals.missingAmountCount > 0) append(" · 금액 미확인 ${totals.missingAmountCount}건")
        // The last-month comparison is added only for the ThisMonth period and only when last
        // month has records.
        if (state.period == PeriodFilter.ThisMonth && state.lastMonth.count > 0) {
            append(" · 지난 달 ${state.lastMonth.count}건 ${KoreanFormat.won(state.lastMonth.totalAmount)}")
        }
    }

    FlexCard(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(top = 10.dp, bottom = 16.dp),
    ) {
        // Runs inside FlexCard's column scope, so the rows inside can use weight and fillMaxWidth
        // against the card's width.
        SummaryCardContent(state, totals, caption, onPeriodClick, onAdd)
    }
}

/**
 * Content of the summary card: title with the period pill, total amount,
 * subtitle and the add button.
 */
@Composable
private fun ColumnScope.SummaryCardContent(
    state: InventoryListUiState,
    totals: InventoryTotals,
    subtitle: String,
    onDateClick: () -> Unit,
    onAdd: () -> Unit,
) {
    // 기간 + 분류 맥락을 머금은 제목. 옆 날짜배지는 "기간"만, 제목은 기간+분류라 서로 중복이 아니다.
    // 폭이 갈려 날짜배지를 절대 밀어내거나 잘라먹지 않도록 overflow 를 항상 건다.
    Row(
        Modifier
            .fillMaxWidth()
            // 우측을 가장자리 쪽으로 더 당긴다 — 날짜 버튼을 카드 오른쪽 모서리 쪽으로.
            .padding(start = 20.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title only the width the pill leaves; together with the single line
        // and ellipsis this keeps the pill from being pushed or cut.
        Text(
            summaryTitle(state.period, state.category, state.today),
            style = FlexV3.cardLabel,
            color = FlexColors.grey600,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The pill shows only the period label; pressing it calls the same request path as the
        // rest of the summary card.
        FlexPillButton(
            text = state.period.chipLabel(state.today),
            icon = Icons.Rounded.DateRange,
            onClick = onDateClick,
        )
    }

    Column(Modifier.padding(horizontal = 20.dp)) {
        // The total animates by counting up to the new amount when filters change; tabular digits
        // keep the width steady while the digits change.
        CountUpText(
            value = totals.totalAmount,
            format = KoreanFormat::won,
            style = MaterialTheme.typography.displayLarge.withTabularNumbers(),
            color = FlexColors.grey900,
        )
        Spacer(Modifier.height(2.dp))
        // At most two lines, so a long caption with the last-month comparison wraps but cannot
        // grow the card without limit.
        Text(
            subtitle,
            style = MaterialTheme.typography.bodyMedium.withTabularNumbers(),
            color = FlexColors.grey500,
            maxLines = 2,
        )
    }

    Spacer(Modifier.height(16.dp))
    // 카드 안에서 좌우 16dp 만 들인다.
    FlexPrimaryButton(
        text = "재고 추가",
        onClick = onAdd,
        icon = Icons.Rounded.Add,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        size = FlexButtonSize.Medium,
    )
}

@Composable
private fun CategoryChips(
    state: InventoryListUiState,
    onSelect: (InventoryCategory?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The chip order follows InventoryCategory.entries, with an extra "all" chip in front, so chip
    // index i stands for entries[i - 1].
    val all = InventoryCategory.entries
    // options 와 onSelectedIndexChange 를 캐시하지 않으면 재조합마다 새 객체가 되어 FlexScrollChips 도
    // 재조합된다. state 의 개수 스냅샷이 그대로인 동안 한 번만 만든다.
    val options = remember(state.allCount, state.categoryCounts) {
        // 칩 라벨 = 재고 카테고리 라벨.
        listOf(FlexChipOption("전체", state.countOf(null))) +
            all.map { FlexChipOption(it.label, state.countOf(it), icon3d = it.icon3d) }
    }
    // Example: the third category, entries index 2, is chip index 3; with no category chip 0 is
    // selected.
    val selectedIndex = state.category?.let { all.indexOf(it) + 1 } ?: 0
    // The selection is not part of the remember keys, so moving between chips reuses the same
    // options list.
    FlexScrollChips(
        options = options,
        selectedIndex = selectedIndex,
        onSelect = remember(onSelect, all) { { idx: Int -> onSelect(if (idx == 0) null else all[idx - 1]) } },
        modifier = modifier.fillMaxWidth(),
        containerColor = FlexColors.white,
        contentPadding = PaddingValues(0.dp),
    )
}

/**
 * "기간 선택" 바텀시트 — 프리셋 메뉴 행과 직접 기간 선택 행, 선택된 행에 체크 표시.
 * 시트를 닫는 연출이 끝난 뒤 콜백을 호출한다.
 */
@Composable
private fun PeriodSheet(
    filter: PeriodFilter,
    date: LocalDate,
    onSelect: (PeriodFilter) -> Unit,
    onPickRange: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Every row closes the sheet through hideThen before calling back, so the period changes only
    // after the closing animation ends.
    FlexBottomSheet(onDismissRequest = onDismiss, title = "기간을 골라 주세요") {
        Column(Modifier.padding(horizontal = 4.dp, vertical = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // One row for each preset; a Custom filter never equals a preset, so no preset row is
            // checked while a custom range is active.
            for (p in PeriodFilter.presets) {
                val selected = (filter == p)
                FlexMenuRow(
                    title = p.chipLabel(date),
                    onClick = { this@FlexBottomSheet.hideThen { onSelect(p) } },
                    modifier = Modifier.semantics { this.selected = selected },
                    subtitle = p.describe(date).takeUnless { p == PeriodFilter.All } ?: "모든 기록",
                    trailing = { if (selected) SelectedCheck() },
                )
            }
            // Non-null only when the current filter is a custom range; it drives the check mark,
            // the semantics flag and the subtitle of the last row.
            val _custom = filter as? PeriodFilter.Custom
            FlexMenuRow(
                title = "기간 선택",
                onClick = { this@FlexBottomSheet.hideThen(onPickRange) },
                modifier = Modifier.semantics { selected = (_custom != null) },
                subtitle = _custom?.describe(date) ?: "시작일과 종료일을 골라요",
                trailing = { if (_custom != null) SelectedCheck() },
                showChevron = (_custom == null),
            )
            Spacer(Modifier.height(12.dp))
        }
    }
}

@Composable
private fun SelectedCheck() {
    // Tinted blue at 22dp; the content description lets screen readers announce the row as chosen.
    Icon(
        FlexIcons.check,
        contentDescription = "\uc120\ud0dd\ub428",
        modifier = Modifier.size(22.dp),
        tint = FlexColors.blue500,
    )
}

// 카드 분절 모양: 첫 분절은 상단 모서리, 마지막 분절은 하단 모서리만 둥글게 한다.
fun cardSegmentShape(isFirst: Boolean, isLast: Boolean): Shape {
    // Example: isFirst and isLast both true rounds all four corners; both false gives a square
    // middle segment.
    return RoundedCornerShape(
        topStart = if (isFirst) FlexV3.cardRadius else 0.dp,
        topEnd = if (isFirst) FlexV3.cardRadius else 0.dp,
        bottomStart = if (isLast) FlexV3.cardRadius else 0.dp,
        bottomEnd = if (isLast) FlexV3.cardRadius else 0.dp,
    )
}

/**
 * One inventory record row: selection highlight, category tile, title line with badges,
 * items summary and total amount.
 */
@Composable
fun RecordRow(
    record: InventoryRecord,
    selected: Boolean,
    summaryLines: Int,
    onClick: () -> Unit,
    showCategory: Boolean = false,
    isLast: Boolean = false,
    dayContext: Boolean = false,
) {
    // The highlight animates in and out with the shared state tween instead of jumping when the
    // selection changes.
    val background by animateColorAsState(
        targetValue = if (selected) FlexColors.blue50 else Color.Transparent,
        animationSpec = FlexMotion.stateTween(),
        label = "row-selected",
    )
    // The single-line items summary is rebuilt only when itemsText changes, not on every selection
    // change.
    val itemsLabel = remember(record.itemsText) {
        ItemsText.singleLine(record.itemsText)
    }
    // Rows never round their top corners, because a month header or the row above always sits on
    // top; only the last row of a group rounds the bottom.
    val rowShape = cardSegmentShape(isFirst = false, isLast = isLast)
    // Padding is applied after the background and click modifiers, so the highlight and press area
    // cover the padding; the last row gets 16dp at the bottom, matching the rounded corner.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { this.selected = selected }
            .background(background, rowShape)
            .flexClickable(
                onClick = onClick,
                shape = rowShape,
                pressedScale = 0.98f,
                overlayShape = FlexShapeTokens.rowPress,
            )
            .heightIn(min = 72.dp)
            .padding(
                start = 20.dp,
                top = 12.dp,
                end = 20.dp,
                bottom = if (isLast) 16.dp else 12.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tile is 44dp and the spacer 14dp; with the 20dp start padding the text column begins
        // 78dp from the row edge, which RowTextInset uses.
        CategoryTile(record.category)
        Spacer(Modifier.width(14.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                // 날짜가 없을 때는 날짜 양식 자리에서 경고색으로 즉시 보인다.
                Text(
                    text = if (dayContext) record.category.label else weekdayTitle(record.date),
                    style = MaterialTheme.typography.titleMedium,
                    color = if (!dayContext && record.date == null) FlexColors.orange600 else FlexColors.grey900,
                    maxLines = 1,
                )
                // The category label is added only outside day context, because in day context the
                // title line already shows it.
                if (showCategory && !dayContext) {
                    Text(
                        text = record.category.label,
                        style = MaterialTheme.typography.labelLarge,
                        color = record.category.colors.content,
                        maxLines = 1,
                    )
                }
                // Edited records get an info badge next to the title.
                if (record.edited) {
                    FlexBadge("수정됨", tone = BannerTone.Info)
                }
                // A sync badge appears only when a sync state is set; FAILED uses the error tone
                // and every other state uses the warning tone.
                record.syncState?.let {
                    FlexBadge(
                        text = it.label,
                        tone = if (it == RecordSyncState.FAILED) {
                            BannerTone.Error
                        } else {
                            BannerTone.Warning
                        },
                    )
                }
            }
            Spacer(Modifier.height(2.dp))
            // A blank items summary shows a grey placeholder instead of an empty line.
            Text(
                text = itemsLabel.ifBlank { "품목 없음" },
                style = MaterialTheme.typography.bodyMedium,
                color = if (itemsLabel.isBlank()) FlexColors.grey400 else FlexColors.grey600,
                maxLines = summaryLines,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            // A null amount is still passed to the formatter and drawn in grey, not dark, to mark
            // it as not known.
            Text(
                text = KoreanFormat.won(record.totalAmount),
                style = MaterialTheme.typography.titleMedium.withTabularNumbers(),
                fontWeight = FontWeight.Bold,
                color = if (record.totalAmount == null) FlexColors.grey400 else FlexColors.grey900,
                maxLines = 1,
            )
            // The item count line appears only when there is at least one item.
            if (record.itemCount > 0) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "${record.itemCount}개 품목",
                    style = MaterialTheme.typography.bodySmall.withTabularNumbers(),
                    color = FlexColors.grey500,
                )
            }
        }
    }
}

@Composable
fun CategoryTile(category: InventoryCategory, modifier: Modifier = Modifier) {
    // The semantics label gives the icon tile the category's name for screen readers.
    Box(
        modifier = modifier
            .size(44.dp)
            .background(category.colors.container, RoundedCornerShape(14.dp))
            .semantics { contentDescription = category.label },
        contentAlignment = Alignment.Center
    ) {
        Icon3D(
            image = category.icon3d,
            size = 30.dp
        )
    }
}

private fun LazyListScope.listSkeleton() {
    // Exactly two placeholder items with keys "skeleton-0" and "skeleton-1" and a shared content
    // type, shown while loading instead of the real list.
    items(2, key = { "skeleton-$it" }, contentType = { "skeleton" }) {
        ComposableSingletonsInventoryListScreenKt.skeletonItem(this, it)
    }
}

@Composable
private fun InventoryListPane(
    model: InventoryListViewModel,
    selectedId: Long?,
    compact: Boolean,
    incomingMessage: String?,
    onMessageShown: () -> Unit,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onOpenRecord: (Long) -> Unit,
    onOpenAccount: () -> Unit,
    onOpenStock: (InventoryCategory?) -> Unit,
) {
    // Each flow is collected with lifecycle awareness, so collection stops while the screen is
    // below the started state.
    val state = model.state.collectAsStateWithLifecycle()
    val stock = model.stock.collectAsStateWithLifecycle()
    val query = model.query.collectAsStateWithLifecycle()
    val aiState = model.aiState.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val collapsing = rememberCollapsingTitleState(listState)
    // The application context is kept for export, so file writing that outlives this composition
    // does not hold the activity.
    val context = LocalContext.current.applicationContext
    val direction = LocalLayoutDirection.current
    val tabRoot = isTabRoot()
    val screenGutter = FlexV3.screenGutter
    // Empty means loaded with no records at all; records hidden only by filters fall to the
    // no-results card instead.
    val emptyState = !state.value.loading && state.value.totalCount == 0
    // showBack is true only off a tab root in a non-compact pane; it then removes the assistant
    // bar inset from the list's bottom padding.
    val showBack = !tabRoot && !compact
    // The AI hint appears only after the AI state has loaded and no account is logged in, so it
    // does not flash during loading.
    val showLoginHint = aiState.value.loaded && !aiState.value.anyLoggedIn
    val assistantBarInset = LocalAssistantBarInset.current
    var exportOpen by rememberSaveable { mutableStateOf(false) }
    val exportDetailed = rememberSaveable { mutableStateOf(false) }
    var rangeOpen by rememberSaveable { mutableStateOf(false) }
    var periodSheetOpen by rememberSaveable { mutableStateOf(false) }
    // The summary card's period pill opens the period sheet.
    val summaryPeriodOpen = rememberSaveable { mutableStateOf(false) }
    // The request is used once: it is set back to false before the sheet opens, so a later
    // recomposition does not reopen it after the sheet closes.
    LaunchedEffect(summaryPeriodOpen.value) {
        if (summaryPeriodOpen.value) {
            summaryPeriodOpen.value = false
            periodSheetOpen = true
        }
    }

    // 현재 탭 재선택(이미 입고 탭인데 또 탭) → 목록 맨 위로.
    OnTabReselect { listState.animateScrollToItem(0) }

    // 전달받은 메시지를 소비해 스낵바로 안내.
    LaunchedEffect(incomingMessage) {
        // A null message does nothing; a new non-null message restarts this effect.
        val message = incomingMessage ?: return@LaunchedEffect
        // The message is marked consumed before it is shown; if that clears incomingMessage, this
        // effect restarts, and showing the snackbar in the remembered scope keeps that restart
        // from cancelling it.
        onMessageShown()
        scope.launch { snackbar.showSnackbar(message) }
    }

    // The launcher reports to the same snackbar host as the rest of the pane, and its isWorking
    // flag drives the overlay and the export guards.
    val launcher = rememberExportLauncher(snackbar)
    val working = launcher.isWorking
    // This check uses totalCount, all records, while the sheet later exports only the filtered
    // ones; taps while a file is being made are ignored.
    val onExport: () -> Unit = {
        if (!working) {
            if (state.value.totalCount == 0) {
                scope.launch { snackbar.showSnackbar("내보낼 입고 내역이 없어요") }
            } else {
                exportOpen = true
            }
        }
    }
    val exportAllowed = LocalExportAllowed.current
    // "추가" is always present; the export link appears only when exports are allowed here, loading
    // is done and at least one record exists.
    val actions: List<Pair<String, () -> Unit>> = buildList {
        add("추가" to onAdd)
        if (exportAllowed && !state.value.loading && state.value.totalCount > 0) {
            add("내보내기" to onExport)
        }
    }
    // Clears all three filters, the query, period and category, in one step; it backs the "show
    // all" action of the no-results card.
    val resetFilters = remember(model) {
        {
            model.onQueryChange("")
            model.onPeriodChange(PeriodFilter.All)
            model.onCategoryChange(null)
        }
    }

    // 로딩 오버레이를 화면 전체에 씌운다.
    Box(Modifier.fillMaxSize()) {
        // The overlay comes after the Scaffold inside the same Box, so it is drawn above the top
        // bar and list while a file is being made.
        Scaffold(
            topBar = {
                inventoryListPaneTitle(
                    showOwnBack = tabRoot,
                    screenActive = false,
                    collapsing = collapsing,
                    onBack = onBack,
                    links = actions,
                )
            },
            snackbarHost = { FlexSnackbarHost(snackbar) },
            containerColor = FlexColors.grey100,
            // 시스템 바 영역을 콘텐츠 인셋으로 예약.
            contentWindowInsets = FlexWindowInsets.systemBars,
        ) { padding ->
            InventoryListContent(
                horizontalInset = screenGutter,
                layoutDirection = direction,
                showTitle = tabRoot || compact,
                bottomExtra = if (showBack) 0.dp else assistantBarInset,
                listState = listState,
                uiState = state,
                stockState = stock,
                onStockClick = onOpenStock,
                showAiHint = showLoginHint,
                onAiConnect = onOpenAccount,
                showEmpty = emptyState,
                onAddRecord = onAdd,
                searchState = query,
                model = model,
                periodSheetRequest = summaryPeriodOpen,
                selectedId = selectedId,
                compact = compact,
                onOpenRecord = onOpenRecord,
                onShowAll = resetFilters,
                inner = padding,
            )
        }
        // 내보내기 작업 중 안내를 띄운다.
        LoadingOverlay(working, "파일을 만들고 있어요")
    }

    // The count, total and period text are read each recomposition, so the sheet follows filter
    // changes while it is open.
    if (exportOpen) {
        val filteredCount = state.value.filtered.size
        val amountTotal = state.value.filteredTotals.totalAmount
        val periodText = inventoryListPanePeriodText(state)
        ExportOptionsSheet(
            title = "입고 내역 내보내기",
            onDismiss = { exportOpen = false },
            onExport = { format, withImages ->
                inventoryListPaneExport(launcher, scope, snackbar, state, exportDetailed, context, format, withImages)
            },
            extraContent = {
                InventoryListPaneExportContent(periodText, filteredCount, amountTotal, exportDetailed)
            },
            subtitle = "$periodText · ${filteredCount}건",
        )
    }

    if (periodSheetOpen) {
        // Choosing a preset changes the period and then closes the sheet; PeriodSheet calls this
        // only after its hide animation.
        PeriodSheet(
            filter = state.value.period,
            date = state.value.today,
            onSelect = { p -> model.onPeriodChange(p); periodSheetOpen = false },
            onPickRange = { periodSheetOpen = false; rangeOpen = true },
            onDismiss = { periodSheetOpen = false },
        )
    }

    if (rangeOpen) {
        // The range sheet starts from the current custom range's ends, or with no dates when the
        // filter is a preset.
        val curRange = state.value.period as? PeriodFilter.Custom
        DateRangeSheet(
            initialStart = curRange?.first,
            initialEnd = curRange?.last,
            onConfirm = { f, l -> model.onPeriodChange(PeriodFilter.Custom(f, l)); rangeOpen = false },
            onDismiss = { rangeOpen = false },
        )
    }
}

// Scaffold body of the inventory list pane: the lazy list with all of its item blocks.
@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun InventoryListContent(
    horizontalInset: Dp,
    layoutDirection: LayoutDirection,
    showTitle: Boolean,
    bottomExtra: Dp,
    listState: LazyListState,
    uiState: State<InventoryListUiState>,
    stockState: State<StockSummary>,
    onStockClick: (InventoryCategory?) -> Unit,
    showAiHint: Boolean,
    onAiConnect: () -> Unit,
    showEmpty: Boolean,
    onAddRecord: () -> Unit,
    searchState: State<String>,
    model: InventoryListViewModel,
    periodSheetRequest: MutableState<Boolean>,
    selectedId: Long?,
    compact: Boolean,
    onOpenRecord: (Long) -> Unit,
    onShowAll: () -> Unit,
    inner: PaddingValues,
) {
  // Content padding adds the Scaffold's insets to the screen gutter on each side. Example: a 0dp
  // inset start with gutter G gives G; the bottom is the inset plus 24dp plus the assistant bar
  // space. contentMaxWidth caps the list at ListMaxWidth on wide screens.
  LazyColumn(
      modifier = Modifier.fillMaxSize().consumeWindowInsets(inner).imePadding().contentMaxWidth(ListMaxWidth),
      state = listState,
      contentPadding = PaddingValues(
          start = inner.calculateStartPadding(layoutDirection) + horizontalInset,
          // Without the title item the list keeps a small gap below the top bar.
          top = inner.calculateTopPadding() + (if (!showTitle) 4.dp else 0.dp),
          end = inner.calculateEndPadding(layoutDirection) + horizontalInset,
          bottom = inner.calculateBottomPadding() + 24.dp + bottomExtra,
      ),
  ) {
    if (showTitle) {
      item(key = "title", contentType = "title") { TitleItem(horizontalInset, uiState) }
    }
    // The stock card waits for loading and shows when either stock items or records exist, so a
    // brand-new account sees only the empty state.
    if (!uiState.value.loading && (stockState.value.itemCount > 0 || uiState.value.totalCount > 0)) {
      item(key = "stock-card", contentType = "stock") { StockEntryItem(onStockClick, uiState, stockState) }
    }
    if (showAiHint) {
      item(key = "ai-row", contentType = "aiHint") {
        AiConnectRow(onAiConnect, Modifier.padding(bottom = FlexV3.cardGap))
      }
    }
    // An error banner can show above the skeleton, the empty state or the results, because it is
    // added before that choice.
    val error = uiState.value.error
    if (error != null) {
      item(key = "error", contentType = "banner") {
        InfoBanner(error, Modifier.padding(bottom = FlexV3.cardGap), BannerTone.Error)
      }
    }
    // Loading, no records at all, and loaded with records are exclusive, so the search, chips and
    // records appear only in the last case.
    if (uiState.value.loading) {
      listSkeleton()
    } else if (showEmpty) {
      item(key = "empty", contentType = "empty") {
        EmptyState(
            "아직 입고 기록이 없어요",
            "거래명세서나 컴퓨터 엑셀 화면을 찍으면 AI가 날짜·카테고리별로 정리해 드려요.",
            modifier = Modifier.padding(top = 24.dp),
            actionText = "재고 추가",
            actionIcon = Icons.Rounded.Add,
            onAction = onAddRecord,
            illustration = FlexImages.flatInventory,
        )
      }
    } else {
      item(key = "search", contentType = "search") { SearchItem(model, searchState) }
      // The summary card appears only in list view; calendar view goes straight from search to the
      // chips.
      if (uiState.value.view == InventoryView.LIST) {
        item(key = "summary", contentType = "summary") { SummaryItem(periodSheetRequest, onAddRecord, uiState) }
      }
      item(key = "category-chips", contentType = "chips") { CategoryItem(model, uiState) }
      item(key = "view-switch", contentType = "tabs") { ViewToggleItem(model, uiState) }
      if (uiState.value.view == InventoryView.CALENDAR) {
        // Calendar rows always use day context, so they show the category label where list rows
        // show the weekday title.
        calendarSection(uiState.value, model::onCalendarMonthChange, model::onCalendarDayClick, onAddRecord) { record, showCategory, isLast ->
          RecordRow(
              record,
              record.id == selectedId,
              if (compact) 1 else 2,
              { onOpenRecord(record.id) },
              showCategory,
              isLast,
              true,
          )
        }
      } else if (uiState.value.filtered.isEmpty()) {
        // Records exist but none pass the filters: the card offers a reset through onShowAll.
        item(key = "no-results", contentType = "empty") {
          FlexCard(
              Modifier.fillMaxWidth(),
              contentPadding = PaddingValues(horizontal = 20.dp, vertical = 28.dp),
          ) {
            EmptyState(
                "조건에 맞는 기록이 없어요",
                "다른 기간이나 카테고리를 고르거나 검색어를 바꿔 보세요.",
                actionText = "전체 보기",
                onAction = onShowAll,
                illustration = FlexImages.flatSearch,
            )
          }
        }
      } else {
        // The category label is shown on each row only when no category filter is active, since a
        // filtered list would repeat the same label.
        monthSections(
            uiState.value.sections,
            uiState.value.today,
            selectedId,
            compact,
            uiState.value.category == null,
            onOpenRecord,
        )
      }
    }
  }
}

/**
 * The maximum list width on wide screens; wider windows leave space at the sides.
 */
private val ListMaxWidth = 840.dp

/**
 * Equals the row's 20dp start padding, 44dp category tile and 14dp spacer, so hairlines start
 * under the text, not under the tile.
 */
val RowTextInset = 78.dp

/**
 * Adds one header item and one item per record for each month section; headers and records are
 * separate items, drawn so they read as one card per month.
 */
private fun LazyListScope.monthSections(
    sections: List<MonthSection>,
    today: LocalDate,
    selectedId: Long?,
    isMobile: Boolean,
    showCategory: Boolean,
    onOpen: (Long) -> Unit,
) {
    // Running position across headers and records, used to stagger the appear animation.
    var index = 1
    // The stagger index starts at 1. Example: sections with 2 and 1 records give header 1, records
    // 2 and 3, header 4 and record 5.
    sections.forEachIndexed { sectionIndex, section ->
        val headerIndex = index
        // Lazy keys must be unique in the whole list, so section keys and record ids must not
        // repeat across sections.
        item(key = section.key, contentType = "month-header") {
            MonthHeader(
                section = section,
                today = today,
                modifier = Modifier
                    .padding(top = if (sectionIndex == 0) 0.dp else FlexV3.cardGap)
                    .appearAnimation(index = headerIndex, key = section.key),
            )
        }
        index += 1
        section.records.forEachIndexed { recordIndex, record ->
            val itemIndex = index
            // Only the last record of a section rounds its bottom corners and gets the larger
            // bottom padding.
            val isLast = recordIndex == section.records.lastIndex
            item(key = record.id, contentType = "record") {
                // 같은 달 레코드는 세로로 이어 붙여 하나의 카드로 읽히게 한다. 달 묶음의 끝만 둥글게 한다.
                Column(
                    modifier = Modifier
                        .appearAnimation(index = itemIndex, key = "record-${record.id}")
                        .background(FlexColors.white, cardSegmentShape(isFirst = false, isLast = isLast)),
                ) {
                    // 행 사이 구분선
                    if (recordIndex > 0) {
                        // Every record but the first in a section gets a divider above it, so no
                        // line shows right under the month header.
                        Hairline(startInset = RowTextInset, endInset = 20.dp)
                    }
                    // The selected check also tests for null, so with no selection no row is
                    // highlighted.
                    RecordRow(
                        record = record,
                        selected = selectedId != null && record.id == selectedId,
                        summaryLines = if (isMobile) 1 else 2,
                        onClick = { onOpen(record.id) },
                        showCategory = showCategory,
                        isLast = isLast,
                    )
                }
            }
            index += 1
        }
    }
}

@Composable
private fun MonthHeader(
    section: MonthSection,
    today: LocalDate,
    modifier: Modifier = Modifier,
) {
    // In the current year the header shows just the month number; other years use the section's
    // own title.
    val inYear = section.month.year == today.year
    // Only the top corners are rounded because the records below continue the card;
    // mergeDescendants makes screen readers read the header as one item.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(FlexColors.white, cardSegmentShape(isFirst = true, isLast = false))
            .semantics(mergeDescendants = true) {}
            .padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = if (inYear) "${section.month.monthValue}월" else section.title,
            style = FlexV3.cardLabel,
            color = FlexColors.grey600,
            modifier = Modifier.weight(1f),
        )
        // Count and amount are two separate count-up texts, so each animates on its own when the
        // section totals change.
        CountUpText(
            value = section.totals.count.toLong(),
            format = { "${it}건 · " },
            style = MaterialTheme.typography.labelLarge.withTabularNumbers(),
            color = FlexColors.grey500,
        )
        CountUpText(
            value = section.totals.totalAmount,
            format = { KoreanFormat.won(it) },
            style = MaterialTheme.typography.labelLarge.withTabularNumbers(),
            color = FlexColors.grey500,
        )
    }
}

/**
 * Inventory home: the record list, and beside it (wide) or over it (compact) the selected
 * record's detail. Leaving or switching records with unsaved edits asks first.
 */
@Composable
fun InventoryHomeScreen(
    viewModel: InventoryListViewModel,
    detailViewModelFor: @Composable (Long) -> InventoryDetailViewModel,
    pendingMessage: String?,
    onMessageConsumed: () -> Unit,
    openSelectRecordId: Long?,
    onOpenSelectConsumed: () -> Unit,
    onBack: () -> Unit,
    onScan: () -> Unit,
    onOpenViewer: (path: String, title: String) -> Unit,
    onOpenAccount: () -> Unit,
    onOpenStock: (InventoryCategory?) -> Unit,
) {
    // The width class decides both the layout and whether the list highlights the selection and
    // shows the detail back button.
    val windowClass = rememberWindowWidthClass()
    val isExpanded = windowClass.isExpanded
    val holder = rememberSaveableStateHolder()
    val selectedIdState = viewModel.selectedId.collectAsStateWithLifecycle()
    val selectedId = selectedIdState.value
    // A detail view model is fetched only while a record is selected; with no selection it is null
    // and the detail pane draws nothing.
    val detailViewModel = selectedId?.let { detailViewModelFor(it) }
    // True only when a detail exists and its state says dirty; null anywhere in the chain counts
    // as no unsaved changes.
    val hasUnsavedChanges = detailViewModel?.state?.collectAsStateWithLifecycle()?.value?.dirty == true
    // Both guard states are saveable, so an open confirm sheet survives rotation.
    val leaveConfirmOpen = rememberSaveable { mutableStateOf(false) }
    val pendingSelectedIdState = rememberSaveable { mutableStateOf<Long?>(null) }

    // A record just saved by the scan screen is selected once.
    LaunchedEffect(openSelectRecordId) {
        // A null id does nothing; the id is marked consumed before select so the same request is
        // not applied twice.
        val id = openSelectRecordId ?: return@LaunchedEffect
        onOpenSelectConsumed()
        viewModel.select(id)
    }

    // The detail pane shows whenever an id is selected; going back from the detail clears the
    // selection instead of leaving the screen.
    AdaptiveListDetail(
        showDetailPane = selectedId != null,
        list = {
            InventoryHomeContent(
                holder, viewModel, isExpanded, pendingMessage, onMessageConsumed, hasUnsavedChanges,
                leaveConfirmOpen, onBack, onScan, selectedIdState, pendingSelectedIdState,
                onOpenAccount, onOpenStock,
            )
        },
        detail = {
            InventoryHomeDetail(
                selectedId, detailViewModel, isExpanded, onBack, viewModel,
                onOpenViewer = onOpenViewer,
                onOpenAccount = onOpenAccount,
            )
        },
        emptyDetail = ComposableSingletonsInventoryListScreenKt.emptyDetail,
        onBackFromDetail = viewModel::clearSelection,
        widthClass = windowClass,
    )

    // The confirm sheet shows while a pending id exists; confirming reverts the edits and opens
    // that record, and dismissing keeps the current record and its edits.
    pendingSelectedIdState.value?.let { id ->
        FlexConfirmSheet(
            title = "저장하지 않고 다른 기록을 열까요?",
            message = "고친 내용이 아직 저장되지 않았어요. 열면 변경 내용이 사라져요.",
            confirmText = "열기",
            onConfirm = { revertAndSelect(detailViewModel, viewModel, id, pendingSelectedIdState) },
            onDismiss = { pendingSelectedIdState.value = null },
            destructive = true,
        )
    }
    // Raised only by requestBack with unsaved changes; confirming drops the edits and leaves the
    // screen, and dismissing just closes the sheet.
    if (isLeaveConfirmOpen(leaveConfirmOpen)) {
        FlexConfirmSheet(
            title = "저장하지 않고 나갈까요?",
            message = "고친 내용이 아직 저장되지 않았어요. 나가면 변경 내용이 사라져요.",
            confirmText = "나가기",
            onConfirm = { revertAndClose(detailViewModel, onBack, leaveConfirmOpen) },
            onDismiss = { setLeaveConfirmOpen(leaveConfirmOpen, false) },
            destructive = true,
        )
    }
}
