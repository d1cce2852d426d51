/*
 * Draws the list side of the contract home in one LazyColumn. It starts with fixed header rows (an
 * optional AI hint, search, a totals line and the tab row). Below them comes one body: skeletons,
 * an error, an empty state, members with a sort bar, a calendar with the chosen day's contracts,
 * or contracts grouped by month. ContractListRows works out which row holds the current selection
 * from the same leading-row count, so the header rows here and that count must change together. A
 * one-shot highlight request scrolls to that row once loading ends and is then reported done.
 * Selected members and contracts get a grey background.
 */
package com.velnerio.feature.contract.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.components.CalendarDayMarker
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexCalendar
import com.velnerio.core.ui.components.FlexCalendarDefaults
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexListRow
import com.velnerio.core.ui.components.FlexSearchField
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexViewMode
import com.velnerio.core.ui.components.FlexViewModeToggle
import com.velnerio.core.ui.components.SegmentedTabs
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.feature.contract.domain.ContractCalendarState
import com.velnerio.feature.contract.domain.ContractRowText
import com.velnerio.feature.contract.domain.Member
import com.velnerio.feature.contract.domain.MemberSort
import com.velnerio.feature.contract.ui.common.MemberAvatar
import com.velnerio.feature.contract.ui.common.listDate
import java.time.LocalDate
import java.time.YearMonth

/**
 * 계약·회원 홈의 목록 쪽: 제목, AI 안내, 검색·탭, 그 아래 회원 목록 또는 월별 계약 목록(달력 보기 가능).
 * 행 순서는 [ContractListRows]가 세는 순서와 같다.
 */
@Composable
internal fun ContractListPane(
    state: ContractHomeUiState,
    aiStatus: AiAccountState,
    query: String,
    sort: MemberSort,
    tab: HomeTab,
    selection: ContractSelection?,
    twoPane: Boolean,
    onBack: () -> Unit,
    onQueryChange: (String) -> Unit,
    onSortChange: (MemberSort) -> Unit,
    onTabChange: (HomeTab) -> Unit,
    onOpenContract: (Long) -> Unit,
    onAddContract: () -> Unit,
    onExport: () -> Unit,
    onOpenAiSettings: () -> Unit,
    showHighlightFlash: Boolean,
    onHighlightFlashDone: () -> Unit,
    onOpenMember: (Member) -> Unit,
    viewMode: FlexViewMode,
    calendar: ContractCalendarState,
    onViewModeChange: (FlexViewMode) -> Unit,
    onCalendarMonthChange: (YearMonth) -> Unit,
    onCalendarDayClick: (LocalDate) -> Unit,
) {
    // The hint appears only after the AI account status has loaded and no account is signed in, so
    // it does not flash while the status is still unknown.
    val aiHint = aiStatus.loaded && !aiStatus.anyLoggedIn
    // Counts the rows drawn above the body. Here those rows are "ai" (only when aiHint is true),
    // "search", "summary" and "segments", and any header row added or removed below must be
    // reflected here.
    val leading = ContractListRows.leadingItems(hasTitle = false, hasAiHint = aiHint)
    val listState = rememberLazyListState()
    // The route (or a save) asked to show the selection: scroll its row into view once.
    LaunchedEffect(showHighlightFlash, state.loading) {
        // Waits for loading to finish because the row index is not meaningful until the body rows
        // exist. The effect reruns when loading flips to false.
        if (!showHighlightFlash || state.loading) return@LaunchedEffect
        // A null index (nothing selected or not on this tab) skips scrolling. onHighlightFlashDone
        // is still called, so the request is cleared either way.
        ContractListRows.selectedRowIndex(state, tab, selection, leading)?.let { listState.animateScrollToItem(it) }
        onHighlightFlashDone()
    }
    // Both values only drive the grey row background: the member key for the Members tab and the
    // contract id for the calendar and month lists.
    val selectedKey = ContractListRows.selectedMemberKey(state, selection)
    val selectedId = ContractListRows.selectedContractId(selection)

    Column(Modifier.fillMaxSize().background(FlexColors.grey100)) {
        // The title follows the tab, while both actions stay the same on every tab.
        FlexTopBar(
            title = if (tab == HomeTab.Members) "회원 관리" else "계약서 관리",
            onBack = onBack,
            actions = {
                IconButton(onClick = onExport) { Icon(Icons.Rounded.IosShare, contentDescription = "내보내기") }
                IconButton(onClick = onAddContract) { Icon(Icons.Rounded.Add, contentDescription = "계약서 스캔") }
            },
        )
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 96.dp),
        ) {
            // Each fixed row has a string key. The body rows use "m:", "d:" and "c:" prefixes, so
            // no list key can collide with these fixed keys or with keys from another body.
            if (aiHint) item(key = "ai") {
                FlexListRow(
                    title = "AI를 연결하면 계약서를 읽어 드려요",
                    subtitle = "AI 설정으로 가기",
                    showChevron = true,
                    onClick = onOpenAiSettings,
                )
            }
            item(key = "search") {
                FlexSearchField(
                    query = query,
                    onQueryChange = onQueryChange,
                    placeholder = "이름·연락처로 찾기",
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            // Shows totals from state.stats, which the search query does not change here. The won
            // amount uses KoreanFormat.
            item(key = "summary") {
                Text(
                    text = "회원 ${state.stats.memberCount}명 · 계약 ${state.stats.contractCount}건 · " +
                        KoreanFormat.won(state.stats.totalAmount),
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                    color = FlexColors.grey600,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            item(key = "segments") {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Tab positions map both ways through HomeTab.entries. tab.ordinal selects the
                    // segment, and a tap on index i sends HomeTab.entries[i], so the labels follow
                    // the enum order.
                    SegmentedTabs(
                        options = HomeTab.entries.map { it.label },
                        selectedIndex = tab.ordinal,
                        onSelect = { onTabChange(HomeTab.entries[it]) },
                        modifier = Modifier.weight(1f),
                    )
                    // The list/calendar toggle exists only on the Contracts tab. The Members tab
                    // ignores viewMode.
                    if (tab == HomeTab.Contracts) FlexViewModeToggle(selected = viewMode, onSelect = onViewModeChange)
                }
            }
            when {
                // The branches are checked in order, so loading beats error and error beats the
                // empty check. The three skeleton rows carry no keys.
                state.loading -> items(3) { i -> ContractListPaneSingletons.skeletonItemLambda(this, i) }
                state.error -> item(key = "error") { ContractListPaneSingletons.emptyStateLambda(this) }
                // Shown whenever there are no contracts, on either tab, before the tab is checked.
                // Its action starts a scan like the top bar's add button.
                !state.hasContracts -> item(key = "empty") {
                    EmptyState(
                        title = "아직 계약서가 없어요",
                        message = "계약서를 스캔하면 여기에 모여요",
                        icon3d = FlexImages.flatContract,
                        actionText = "계약서 스캔",
                        onAction = onAddContract,
                    )
                }
                // The sort bar uses the same ordinal-to-entry mapping as the tab row. Member rows
                // are keyed by member.key, and a blank name shows "이름 없음".
                tab == HomeTab.Members -> {
                    item(key = "sort") {
                        SegmentedTabs(
                            options = MemberSort.entries.map { it.label },
                            selectedIndex = sort.ordinal,
                            onSelect = { onSortChange(MemberSort.entries[it]) },
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                        )
                    }
                    items(state.members, key = { "m:" + it.key }) { member ->
                        FlexListRow(
                            title = member.name.ifBlank { "이름 없음" },
                            subtitle = "계약 ${member.contractCount}건 · 최근 ${listDate(member.latestDate)}",
                            leading = { MemberAvatar(initial = member.initial, seed = member.key) },
                            trailingTitle = KoreanFormat.won(member.totalAmount),
                            onClick = { onOpenMember(member) },
                            modifier = Modifier.background(if (member.key == selectedKey) FlexColors.grey200 else FlexColors.white),
                        )
                    }
                }
                // In calendar mode each day in calendar.days gets a count label as its marker. The
                // rows below list only calendar.selected, the chosen day's contracts, under "d:"
                // keys.
                viewMode == FlexViewMode.Calendar -> {
                    item(key = "calendar") {
                        FlexCalendar(
                            month = calendar.month,
                            onMonthChange = onCalendarMonthChange,
                            selectedDate = calendar.selectedDay,
                            onDateClick = onCalendarDayClick,
                            markers = calendar.days.mapValues { (_, day) -> CalendarDayMarker(label = FlexCalendarDefaults.countLabel(day.count)) },
                        )
                    }
                    items(calendar.selected.contracts, key = { "d:" + it.id }) { record ->
                        ContractRow(record, record.id == selectedId, onOpenContract)
                    }
                }
                else -> state.months.forEach { group ->
                    item(key = "h:" + group.key) {
                        // Each month group has a header showing its month, contract count and won
                        // total, followed by its contracts keyed "c:" plus the contract id.
                        Text(
                            text = "${group.month.year}년 ${group.month.monthValue}월 · ${group.count}건 · ${KoreanFormat.won(group.totalAmount)}",
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                            color = FlexColors.grey600,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    items(group.contracts, key = { "c:" + it.id }) { record ->
                        ContractRow(record, record.id == selectedId, onOpenContract)
                    }
                }
            }
        }
    }
}

/**
 * One contract row: a blank name shows "이름 없음", the date comes from effectiveDate(), and selected
 * rows turn grey. A tap passes only the record id to onOpenContract.
 */
@Composable
private fun ContractRow(
    record: com.velnerio.feature.contract.data.ContractRecord,
    selected: Boolean,
    onOpenContract: (Long) -> Unit,
) {
    FlexListRow(
        title = record.name.ifBlank { "이름 없음" },
        subtitle = ContractRowText.subtitle(record),
        trailingTitle = KoreanFormat.won(record.amount),
        trailingCaption = listDate(record.effectiveDate()),
        onClick = { onOpenContract(record.id) },
        modifier = Modifier.background(if (selected) FlexColors.grey200 else FlexColors.white),
    )
}
