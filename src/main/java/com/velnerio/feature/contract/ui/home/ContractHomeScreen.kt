/*
 * Builds the contract and member home screen. It shows a list pane alone or beside a detail pane,
 * depending on window width. The view model owns the query, sort, tab, selection and calendar
 * flows; the screen collects them and sends list and detail events back to it. Results that other
 * screens leave in the SavedStateHandle are read once, cleared, and passed to restore helpers.
 * Scan import, the unsaved-changes confirmation, a snackbar host and the export sheet sit on top
 * of the two panes.
 */
package com.velnerio.feature.contract.ui.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.velnerio.core.export.ExportOptionsSheet
import com.velnerio.core.export.rememberExportLauncher
import com.velnerio.core.ui.components.AdaptiveListDetail
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.rememberWindowWidthClass
import com.velnerio.core.ui.navigation.LocalAssistantBarInset
import com.velnerio.core.ui.navigation.LocalFlexTabBar
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.feature.contract.ContractDeps
import com.velnerio.feature.contract.ContractHomeRoute
import com.velnerio.feature.contract.domain.ContractExport
import com.velnerio.feature.contract.ui.common.ImportedBatch
import com.velnerio.feature.contract.ui.common.ImportedScan
import com.velnerio.feature.contract.ui.common.stateFade
import com.velnerio.feature.contract.ui.common.rememberContractScanLauncher
import com.velnerio.feature.contract.ui.common.ContractScanImportOverlay
import com.velnerio.feature.contract.ui.detail.ContractDetailPane
import com.velnerio.feature.contract.ui.member.MemberDetailPane

import kotlinx.coroutines.launch

/** 계약·회원 홈 — 화면폭에 따라 목록만 또는 목록+상세로 보여 준다. */
@Composable
fun ContractHomeScreen(
    deps: ContractDeps,
    args: ContractHomeRoute,
    resultHandle: SavedStateHandle,
    mode: HomeTab = HomeTab.Contracts,
    onBack: () -> Unit,
    onOpenReview: (ImportedScan) -> Unit,
    onOpenBatch: (ImportedBatch) -> Unit,
    onOpenAiAccount: () -> Unit,
    onOpenViewer: (path: String, title: String, displayName: String) -> Unit,
) {
    // viewModel() hands back an existing instance from the store when there is one, so this
    // initializer runs only on first creation and later changes to args or mode do not rebuild the
    // model.
    val model: ContractHomeViewModel = viewModel(
        initializer = { ContractHomeViewModel(deps.repository, createSavedStateHandle(), args, mode) },
    )
    val state by model.state.collectAsStateWithLifecycle()
    val query by model.query.collectAsStateWithLifecycle()
    val sort by model.sort.collectAsStateWithLifecycle()
    val tab by model.tab.collectAsStateWithLifecycle()
    val selection by model.selection.collectAsStateWithLifecycle()
    // The scroll-to-selection flag doubles as the highlight flash; the list reports it done
    // through onScrolledToSelection.
    val highlightFlash by model.scrollToSelection.collectAsStateWithLifecycle()
    // While this is non-null, the unsaved-changes confirm sheet further down is shown.
    val pendingSelection by model.pendingSelection.collectAsStateWithLifecycle()
    val viewMode by model.viewMode.collectAsStateWithLifecycle()
    val calendarState by model.calendar.collectAsStateWithLifecycle()
    val aiState by deps.ai.state.collectAsStateWithLifecycle()

    val windowClass = rememberWindowWidthClass()
    val holder = rememberSaveableStateHolder()
    // Two-pane mode decides back handling, whether the list marks a selection, the highlight
    // flash, and which detail panes get a back action.
    val twoPane = windowClass.isExpanded

    // 하단 탭바가 그려져 있으면 스낵바를 그 위로 올린다.
    val tabBar = LocalFlexTabBar.current
    val barDrawn = tabBar?.barDrawn == true

    val snackbarHost = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Wraps the suspending showSnackbar in the composition scope so plain callbacks such as the
    // scan launcher and detail panes can post messages.
    val showSnack: (String) -> Unit = { msg -> scope.launch { snackbarHost.showSnackbar(msg) } }

    val exportLauncher = rememberExportLauncher(snackbarHost)
    var exportOpen by rememberSaveable { mutableStateOf(false) }
    var exportSearchOnly by rememberSaveable { mutableStateOf(true) }

    // 상세에서 저장한 결과를 이 handle 로 돌려받아 한 번만 처리하고 비운다.
    val savedId by resultHandle.getStateFlow<Long?>("contract.saved.id", null).collectAsStateWithLifecycle()
    // The restore coroutine outlives this composition pass, so it reads selection through this
    // holder and sees the latest value instead of the one captured at launch.
    val currentSelection = rememberUpdatedState(selection)
    // Clearing the id key below sets savedId to null, which restarts this effect and cancels its
    // coroutine. The null run returns at once, and the real work runs in the outer scope so the
    // restart does not cancel it.
    LaunchedEffect(savedId) {
        val id = savedId ?: return@LaunchedEffect
        val name = resultHandle.get<String>("contract.saved.name").orEmpty()
        val anchor = resultHandle.get<Long>("contract.saved.anchor") ?: -1L
        // Name and anchor are read before all three keys are cleared, so one saved result is
        // handled only once. A missing anchor becomes -1 and a missing name becomes an empty
        // string.
        resultHandle.set("contract.saved.id", null)
        resultHandle.set("contract.saved.name", null)
        resultHandle.set("contract.saved.anchor", null)
        scope.launch { restoreSavedContract(snackbarHost, model, id, name, anchor, currentSelection) }
    }

    // 일괄 저장 결과도 같은 방식으로 한 번만 처리한다.
    val batchCount by resultHandle.getStateFlow<Int?>("contract.saved.batch_count", null)
        .collectAsStateWithLifecycle()
    LaunchedEffect(batchCount) {
        val count = batchCount ?: return@LaunchedEffect
        resultHandle.set("contract.saved.batch_count", null)
        // The name key is cleared here too, so a later single-save result cannot read a name left
        // behind by a batch save.
        resultHandle.set("contract.saved.name", null)
        scope.launch { restoreSavedBatch(model, snackbarHost, count) }
    }

    // 2열에서 회원을 거쳐 들어온 계약을 보고 있으면 뒤로는 화면을 떠나지 않고 회원으로 돌아간다.
    val detailPushed = twoPane && (selection as? ContractSelection.ContractSel)?.parent != null
    // Enabled only in two-pane mode while a contract opened from a member is shown; back then goes
    // through model.back() instead of leaving the screen.
    androidx.activity.compose.BackHandler(enabled = detailPushed) { model.back() }
    // Leaves the screen only when the view model allows it; otherwise the model handles the exit
    // request itself, for example by holding a pending selection for confirmation.
    val requestExit: () -> Unit = { if (model.requestExit()) onBack() }

    Box(Modifier.fillMaxSize()) {
        val scanLauncher = rememberContractScanLauncher(
            appContext = deps.appContext, storage = deps.storage,
            onImported = onOpenReview, onBatch = onOpenBatch,
            onMessage = showSnack,
        )
        // 스캔 가져오기 중에는 뒤로 가기를 막는다.
        val scanImporting = scanLauncher.viewModel.state.collectAsStateWithLifecycle().value.importing
        // The empty handler takes back presses and does nothing while a scan import is running.
        androidx.activity.compose.BackHandler(enabled = scanImporting) {}

        AdaptiveListDetail(
            showDetailPane = selection != null,
            list = {
                holder.SaveableStateProvider("contract.list") {
                    // In single-pane mode the list gets a null selection, so no row is marked
                    // while the detail covers the list; the highlight flash is likewise limited to
                    // two-pane mode.
                    ContractListPane(
                        state = state,
                        aiStatus = aiState,
                        query = query, sort = sort, tab = tab, selection = if (twoPane) selection else null, twoPane = twoPane,
                        onBack = requestExit,
                        onQueryChange = model::onQueryChange, onSortChange = model::onSortChange, onTabChange = model::setTab,
                        onOpenContract = { id -> model.openContract(id) },
                        // 목록 입구 스캔은 대상 지정 없이 시작한다.
                        onAddContract = { scanLauncher.start() },
                        onExport = { exportOpen = true },
                        onOpenAiSettings = onOpenAiAccount, showHighlightFlash = highlightFlash && twoPane,
                        onHighlightFlashDone = model::onScrolledToSelection,
                        onOpenMember = model::openMember,
                        viewMode = viewMode, calendar = calendarState, onViewModeChange = model::onViewModeChange,
                        onCalendarMonthChange = model::onCalendarMonthChange, onCalendarDayClick = model::onCalendarDayClick,
                    )
                }
            },
            detail = {
                DetailHost(
                    deps = deps, selection = selection, twoPane = twoPane,
                    onBack = model::back,
                    onLeave = onBack,
                    onClose = model::closeDetail,
                    onOpenContract = { id, parent -> model.openContract(id, parent) },
                    onScanForMember = { memberId -> scanLauncher.start(memberId) },
                    onOpenViewer = onOpenViewer,
                    onDirtyChange = model::setDetailDirty,
                    onMessage = showSnack,
                )
            },
            emptyDetail = {
                Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                    // The text depends on the mode the view model was created with, not on the tab
                    // currently picked in the list.
                    EmptyState(
                        title = if (model.mode == HomeTab.Members) "회원을 골라 주세요" else "계약을 골라 주세요",
                        message = "왼쪽 목록에서 고르면 여기에 자세히 보여요.",
                        icon3d = if (model.mode == HomeTab.Members) FlexImages.flatMember else FlexImages.flatContract,
                    )
                }
            },
            onBackFromDetail = model::back,
            widthClass = windowClass,
        )

        // Bottom padding clears the tab bar when it is drawn, plus the assistant bar inset; with
        // the bar drawn and a zero inset, that is 72dp above the window inset, otherwise 16dp.
        com.velnerio.core.ui.components.FlexSnackbarHost(
            hostState = snackbarHost,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(FlexWindowInsets.bottom)
                .padding(bottom = (if (barDrawn) 72.dp else 16.dp) + LocalAssistantBarInset.current),
        )
        // Drawn last in the Box so the import overlay covers the list, the detail pane and the
        // snackbar.
        ContractScanImportOverlay(scanLauncher)
    }

    // 저장하지 않은 수정이 있을 때 나가기 전에 확인한다.
    pendingSelection?.let { _ ->
        FlexConfirmSheet(
            title = "저장하지 않고 나갈까요?",
            message = "지금 보고 있는 계약서에서 고친 내용이 저장되지 않아요.",
            confirmText = "나가기",
            onConfirm = { if (model.confirmPendingSelection()) onBack() },
            onDismiss = model::dismissPendingSelection,
            dismissText = "계속 수정",
            destructive = true,
        )
    }

    // The scope is worked out on each recomposition, so turning the switch immediately changes
    // both the summary card and what gets exported.
    if (exportOpen) {
        // 검색 중이면 화면에 보이는 것만 내보내는 쪽이 기본값이다.
        val searching = state.searching && exportSearchOnly
        // Both conditions must hold for search-only scope; for example, with a search active and
        // the switch turned off, searching is false and every contract is exported.
        val contracts = if (searching) state.visibleContracts(tab) else state.allContracts
        ExportOptionsSheet(
            title = "회원·계약 내보내기",
            onDismiss = { exportOpen = false },
            onExport = { format, share ->
                if (contracts.isEmpty()) showSnack(if (searching) "검색 결과에 내보낼 계약이 없어요" else "내보낼 계약이 없어요") else {
                    // 검색 결과만 내보낼 때는 파일에 검색어를 남긴다.
                    val keyword = if (searching) "검색어 '${query.trim()}'" else null
                    // The file name comes only from the format's extension and does not depend on
                    // the scope or the keyword.
                    val fileName = ContractExport.listFileName(format.extension)
                    // The writer is built with the scope and keyword fixed now, then passed to
                    // either share or save-as.
                    val write = writeContractExport(format, deps.appContext, contracts, keyword)
                    if (share) exportLauncher.share(fileName, format, write)
                    else exportLauncher.saveAs(fileName, format, write)
                }
            },
            extraContent = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    val members = com.velnerio.feature.contract.domain.MemberGrouping.group(contracts).size
                    // Contracts with no amount count as zero in the won total, and the member
                    // count comes from grouping the same contract list.
                    com.velnerio.core.export.ExportSummaryCard(
                        label = "내보낼 범위",
                        title = if (searching) "검색 결과" else "전체 회원·계약",
                        detail = "회원 ${members}명 · 계약 ${contracts.size}건 · ${com.velnerio.core.common.KoreanFormat.won(contracts.sumOf { it.amount ?: 0L })}",
                    )
                    // The switch appears only during a search; with no search active, searching is
                    // false whatever exportSearchOnly holds.
                    if (state.searching) {
                        com.velnerio.core.export.ExportSwitchRow(
                            title = "검색 결과만 내보내기",
                            checked = exportSearchOnly,
                            onCheckedChange = { exportSearchOnly = it },
                            description = "'${query.trim()}'(으)로 찾은 내용만 담아요",
                        )
                    }
                }
            },
            subtitle = "엑셀에는 계약 목록과 회원 목록이 함께 들어가요",
        )
    }
}

/**
 * Hosts the detail pane for the current selection, animating between selections and keeping each
 * pane's saveable state under its own key.
 */
@Composable
private fun DetailHost(
    deps: ContractDeps,
    selection: ContractSelection?,
    twoPane: Boolean,
    onBack: () -> Unit,
    onLeave: () -> Unit,
    onClose: () -> Unit,
    onOpenContract: (Long, ContractSelection.MemberSel) -> Unit,
    onScanForMember: (Long) -> Unit,
    onOpenViewer: (path: String, title: String, displayName: String) -> Unit,
    onDirtyChange: (Boolean) -> Unit,
    onMessage: (String) -> Unit,
) {
    // Separate from the list's holder; each paneKey gets its own saved state, so going back to the
    // same member or contract visit restores that pane's state.
    val holder = rememberSaveableStateHolder()
    // With reduced motion on, every detail change uses the plain state fade instead of the slide
    // transitions.
    val reduced = rememberReducedMotion()
    // 선택이 풀려도(null) 직전 선택을 계속 보여 줘 상세 영역이 닫히는 동안 내용이 비지 않게 한다.
    val lastSelection = remember { arrayOfNulls<ContractSelection>(1) }
    // Writes into the one-slot array during composition; if nothing has been selected yet,
    // displayed stays null and the null branch draws an empty box.
    val displayed = if (selection != null) {
        lastSelection[0] = selection
        selection
    } else {
        lastSelection[0]
    }
    // Transitions fire only when paneKey changes, so reopening the same contract with a new visit
    // value counts as new content with fresh state.
    AnimatedContent(
        targetState = displayed,
        transitionSpec = {
            if (reduced) stateFade(true)
            else detailTransition()
        },
        label = "contractDetail",
        contentKey = ::paneKey,
    ) { detailSelection ->
        holder.SaveableStateProvider(paneKey(detailSelection)) {
            Box(Modifier.fillMaxSize()) {
                when (val current = detailSelection) {
                    // 접힌 화면: 목록이 뒤에 없으니 돌아가기로 목록까지 돌려보낸다.
                    // 펼친 화면: 목록은 옆에 항상 있으므로 뒤로 갈 곳이 없다 — 닫기(선택 해제)만 남는다.
                    is ContractSelection.MemberSel -> MemberDetailPane(
                        deps = deps, memberKey = current.key, anchorContractId = current.anchorId,
                        onBack = onBack.takeUnless { twoPane },
                        onOpenContract = { id -> onOpenContract(id, current) },
                        onScanForMember = onScanForMember,
                        onVanished = onClose,
                        onMessage = onMessage,
                    )
                    is ContractSelection.ContractSel -> ContractDetailPane(
                        deps = deps, contractId = current.contractId, visitKey = current.visit,
                        // 회원에서 들어온 계약은 돌아갈 곳(회원)이 있으니 뒤로 가기로, 목록에서 온 것은
                        // 접힌 화면에선 목록까지 다시 돌려보내고 펼친 화면에선 닫기(선택 해제)로 남긴다.
                        onBack = onBack.takeUnless { twoPane && current.parent == null },
                        onLeave = onLeave, onClose = onClose,
                        onOpenViewer = onOpenViewer,
                        onDirtyChange = onDirtyChange,
                    )
                    // Leaves the Box empty when there is no current or previous selection.
                    null -> Unit
                }
            }
        }
    }
}

/**
 * Key formats: a member gives "m:<key>:<anchorId>", and a contract gives "c:<contractId>:<visit>",
 * so contract 42 on visit 3 is "c:42:3".
 */
internal fun paneKey(selection: ContractSelection?): String = when (selection) {
    is ContractSelection.MemberSel -> "m:${selection.key}:${selection.anchorId}"
    is ContractSelection.ContractSel -> "c:${selection.contractId}:${selection.visit}"
    null -> "none"
}

/**
 * 상세 영역의 전환 — 회원에서 그 회원의 계약으로 들어가면 오른쪽에서 밀려 들어오고,
 * 계약에서 그 회원으로 돌아가면 반대로 빠져나간다. 그 밖의 전환은 페이드만 한다.
 */
private fun AnimatedContentTransitionScope<ContractSelection?>.detailTransition(): ContentTransform {
    // initialState and targetState are the displayed selections, so a transition to null never
    // happens while an earlier selection is held.
    val from = initialState
    val to = targetState
    // Only the slides use this 300ms emphasized curve; the fades keep their own shorter tweens.
    val spec = tween<IntOffset>(300, easing = FlexMotion.emphasizedDecelerate)
    // Drill-in needs the target contract's parent to equal the previous selection; opening the
    // same member's contract from the list, with no parent, only fades.
    val drillIn = to is ContractSelection.ContractSel && to.parent != null && to.parent == from
    val drillOut = from is ContractSelection.ContractSel && from.parent != null && from.parent == to
    if (drillIn) {
        // Offsets scale with width; at 1000px the new pane slides in from +250 while the old one
        // moves to -100.
        return (slideInHorizontally(spec) { it / 4 } + fadeIn(tween(220))) togetherWith
            (slideOutHorizontally(spec) { -it / 10 } + fadeOut(tween(220)))
    }
    if (drillOut) {
        // Mirrors drill-in: the member pane returns from -100 at 1000px and the contract leaves
        // toward +250.
        return (slideInHorizontally(spec) { -it / 10 } + fadeIn(tween(220))) togetherWith
            (slideOutHorizontally(spec) { it / 4 } + fadeOut(tween(220)))
    }
    // Any other change, including between unrelated contracts or members, fades in over 220ms and
    // out over 150ms.
    return fadeIn(tween(220)) togetherWith fadeOut(tween(150))
}
