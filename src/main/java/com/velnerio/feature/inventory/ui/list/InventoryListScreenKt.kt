/*
 * Renders the inventory intake list pane. It collects four flows from InventoryListViewModel
 * (records state, stock, query and AI login state) and shows either a welcome empty state or the
 * filterable records panel. Export, period-choice and custom-range bottom sheets are driven by
 * rememberSaveable flags. Filter edits go back to the model through its change handlers. Exports
 * run through the shared export launcher, whose busy flag both blocks new exports and shows a
 * full-screen overlay.
 */
package com.velnerio.feature.inventory.ui.list

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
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
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.PeriodFilter
import com.velnerio.feature.inventory.ui.common.DateRangeSheet
import com.velnerio.feature.inventory.ui.common.LocalExportAllowed
import kotlinx.coroutines.launch

/**
 * The caller owns the incoming message and the selection. selectedId only highlights a row in
 * RecordsListPanel, and onMessageShown must clear or acknowledge the message so it is not shown
 * again.
 */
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
    onOpenStock: (InventoryCategory) -> Unit,
) {
    val state = model.state.collectAsStateWithLifecycle()
    val stock = model.stock.collectAsStateWithLifecycle()
    // The query is collected separately from the main state and merged back in at the
    // RecordsListPanel call through copy(query = ...).
    val query = model.query.collectAsStateWithLifecycle()
    val aiState = model.aiState.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val collapsing = rememberCollapsingTitleState(listState)
    val context = LocalContext.current.applicationContext
    val direction = LocalLayoutDirection.current
    val tabRoot = isTabRoot()
    val screenGutter = FlexV3.screenGutter
    // Only a finished load with zero total records counts as empty. While loading with a count of
    // 0, the records panel is still shown rather than the welcome state.
    val emptyState = !state.value.loading && state.value.totalCount == 0
    // The top bar receives !compact directly, so this combined flag is used only to decide whether
    // the bottom padding reserves the assistant bar inset.
    val showBack = !tabRoot && !compact
    // The login hint waits for the AI state to finish loading, so it does not flash before login
    // status is known.
    val showLoginHint = aiState.value.loaded && !aiState.value.anyLoggedIn
    val assistantBarInset = LocalAssistantBarInset.current
    // These sheet flags are saveable, so an open sheet and the detail checkbox survive
    // configuration changes. exportDetailed stays a MutableState so the export call reads its
    // value at export time.
    var exportOpen by rememberSaveable { mutableStateOf(false) }
    val exportDetailed = rememberSaveable { mutableStateOf(false) }
    var rangeOpen by rememberSaveable { mutableStateOf(false) }
    var periodSheetOpen by rememberSaveable { mutableStateOf(false) }

    // 현재 탭 재선택(이미 입고 탭인데 또 탭) → 목록 맨 위로.
    OnTabReselect { listState.animateScrollToItem(0) }

    // 전달받은 메시지를 소비해 스낵바로 안내.
    LaunchedEffect(incomingMessage) {
        // A null message ends the effect without calling onMessageShown.
        val message = incomingMessage ?: return@LaunchedEffect
        onMessageShown()
        // The snackbar runs in the composition scope, not the effect's own coroutine. If
        // onMessageShown clears the message, the key change cancels this effect, but the snackbar
        // keeps showing.
        scope.launch { snackbar.showSnackbar(message) }
    }

    val launcher = rememberExportLauncher(snackbar)
    val working = launcher.isWorking
    // Taps are ignored while an export is running. With zero records, a snackbar explains why
    // instead of opening the sheet.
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
    // "Add" is always present. "Export" appears only when export is allowed, loading has finished
    // and at least one record exists.
    val actions: List<Pair<String, () -> Unit>> = buildList {
        add("추가" to onAdd)
        if (exportAllowed && !state.value.loading && state.value.totalCount > 0) {
            add("내보내기" to onExport)
        }
    }
    // Keyed on the model, so the same lambda instance is passed on every recomposition. It clears
    // the query, period and category together.
    val resetFilters = remember(model) {
        {
            model.onQueryChange("")
            model.onPeriodChange(PeriodFilter.All)
            model.onCategoryChange(null)
        }
    }

    // 로딩 오버레이를 화면 전체에 씌운다.
    Box(Modifier.fillMaxSize()) {
        // The Scaffold comes before LoadingOverlay inside the Box, so the overlay draws on top of
        // the whole screen, top bar included.
        Scaffold(
            topBar = {
                InventoryListTopBar(
                    tabRoot = tabRoot,
                    showBack = !compact,
                    collapsing = collapsing,
                    onBack = onBack,
                    actions = actions,
                )
            },
            snackbarHost = { FlexSnackbarHost(snackbar) },
            containerColor = FlexColors.grey100,
            // 시스템 바 영역을 콘텐츠 인셋으로 예약.
            contentWindowInsets = FlexWindowInsets.systemBars,
        ) { padding ->
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(
                        start = padding.calculateStartPadding(direction) + screenGutter,
                        top = padding.calculateTopPadding(),
                        end = padding.calculateEndPadding(direction) + screenGutter,
                        bottom = padding.calculateBottomPadding() + FlexV3.sp3 +
                            if (showBack) 0.dp else assistantBarInset,
                    )
            ) {
                FlexCard(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(FlexV3.sp6),
                        verticalArrangement = Arrangement.spacedBy(FlexV3.sp6),
                    ) {
                        // 재고 배지 — 탭 시 재고 화면.
                        StockBadges(stock.value, onOpenStock)
                        if (showLoginHint) {
                            LoginEncouragementBanner(
                                message = "로그인하면 입고 사진에서 제품을 인식할 수 있어요",
                                actionLabel = "로그인",
                                onAction = onOpenAccount,
                            )
                        }
                        if (emptyState) {
                            InventoryEmptyState(
                                modifier = Modifier.weight(1f),
                                welcome = true,
                                onAdd = onAdd,
                                onOpenAccount = onOpenAccount,
                            )
                        } else {
                            // weight(1f) lets the panel take the card's remaining height below the
                            // badges and the optional hint.
                            RecordsListPanel(
                                state = state.value.copy(query = query.value),
                                selectedId = selectedId,
                                compact = compact,
                                onQueryChange = model::onQueryChange,
                                onPeriodChange = model::onPeriodChange,
                                onOpenPeriodSheet = { periodSheetOpen = true },
                                onResetFilters = resetFilters,
                                onOpenRecord = onOpenRecord,
                                fillParent = true,
                                modifier = Modifier.weight(1f),
                                listState = listState,
                            )
                        }
                    }
                }
                // 비어 있을 땐 EmptyState가 같은 추가 동선을 안내하므로 생략.
                if (!emptyState) {
                    Spacer(Modifier.height(FlexV3.sp6))
                    QuickAddActionRow(onAdd = onAdd)
                }
            }
        }
        // 내보내기 작업 중 안내를 띄운다.
        LoadingOverlay(working, "파일을 만들고 있어요")
    }

    if (exportOpen) {
        // The sheet summary uses the filtered list and its totals, so the count and amount match
        // the current filters rather than totalCount.
        val filteredCount = state.value.filtered.size
        val amountTotal = state.value.filteredTotals.totalAmount
        val periodText = inventoryListPanePeriodText(state)
        // The format and image choice come from the sheet. The helper also receives exportDetailed
        // and the state holder so it can read current values when the export actually runs.
        ExportOptionsSheet(
            title = "입고 내역 내보내기",
            onDismiss = { exportOpen = false },
            onExport = { format, withImages ->
                inventoryListPaneExport(launcher, scope, snackbar, state, exportDetailed, context, format, withImages)
            },
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(FlexV3.sp3)) {
                    // Shows the period, the filtered count and the total amount in won, with
                    // details added by the checkbox below.
                    Text("$periodText · ${filteredCount}건 · ${amountTotal}원")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = exportDetailed.value,
                            onCheckedChange = { exportDetailed.value = it },
                        )
                        Text("상세 항목 포함")
                    }
                }
            },
            subtitle = "$periodText · ${filteredCount}건",
        )
    }

    if (periodSheetOpen) {
        // Picking a preset applies it and closes the sheet. Choosing a custom range closes this
        // sheet before opening the range sheet, so the two are never open together.
        PeriodSheet(
            period = state.value.period,
            today = state.value.today,
            onPeriodChange = { p -> model.onPeriodChange(p); periodSheetOpen = false },
            onOpenCustomRange = { periodSheetOpen = false; rangeOpen = true },
            onDismiss = { periodSheetOpen = false },
        )
    }

    if (rangeOpen) {
        // The range sheet is prefilled only when the current period is already Custom. Otherwise
        // both bounds start as null.
        val curRange = state.value.period as? PeriodFilter.Custom
        DateRangeSheet(
            first = curRange?.first,
            last = curRange?.last,
            onApply = { f, l -> model.onRangeChange(f, l); rangeOpen = false },
            onDismiss = { rangeOpen = false },
        )
    }
}
