/*
 * Renders a hub screen that lists every feature as grouped menu cards, with a search field in the
 * top bar and a quick-launch grid above the catalog. The caller owns the query text and both entry
 * lists. The screen derives search hits and the section catalog from them through AllLogic,
 * remembering each result until its inputs change, and sends every tap back through onOpen. A
 * non-blank query swaps the whole list for a single results card. Otherwise the list shows the
 * optional header, the grid, one card per section and a footer, while AllRow decides per entry
 * whether a row is clickable and shows a chevron.
 */
package com.velnerio.app.all

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexGroupTitleStyle
import com.velnerio.core.ui.components.FlexHeaderLink
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexSearchField
import com.velnerio.core.ui.components.FlexServiceGrid
import com.velnerio.core.ui.components.FlexServiceGridDefaults
import com.velnerio.core.ui.components.FlexServiceItem
import com.velnerio.core.ui.components.FlexSnackbarHost
import com.velnerio.core.ui.components.FlexTabHeader
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.PastelTone
import com.velnerio.core.ui.components.WindowWidthClass
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.rememberWindowWidthClass
import com.velnerio.core.ui.navigation.FlexTabBarSlot
import com.velnerio.core.ui.navigation.LocalAssistantBarInset
import com.velnerio.core.ui.navigation.OnTabReselect
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexPreviews
import com.velnerio.core.ui.theme.FlexTheme
import com.velnerio.core.ui.theme.FlexV3

/**
 * 전체: 앱의 모든 기능을 카드 메뉴로 보는 허브.
 * 빠른 실행 그리드 + 섹션별 전체 카탈로그 + 검색. 행을 누르면 onOpen 으로 라우팅.
 *
 * @param header 계정 카드 슬롯. null 이면 헤더 없이. 검색 중에는 표시하지 않는다.
 */
@Composable
fun AllScreen(
    query: String,
    onQueryChange: (String) -> Unit,
    tiles: List<AllEntry>,
    entries: List<AllEntry>,
    snackbarHostState: SnackbarHostState,
    onOpen: (AllEntry) -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
    widthClass: WindowWidthClass = rememberWindowWidthClass(),
    header: (@Composable () -> Unit)? = null,
) {
    // Kept as remembered state so the tab-reselect handler below can scroll this same list back to
    // the top.
    val listState = rememberLazyListState()
    // The Scaffold's inner padding has start and end sides that depend on reading direction, so
    // they are resolved against this value further down.
    val layoutDirection = LocalLayoutDirection.current
    // Added to the list's bottom content padding so the last items can scroll clear of the
    // assistant bar instead of sitting under it.
    val assistantBarInset = LocalAssistantBarInset.current

    // A query of only spaces is not blank-free, so it does not count as searching and the normal
    // catalog stays on screen.
    val searching = query.isNotBlank()
    // Keyed on both inputs, so the search reruns only when the text or the entry list actually
    // changes.
    val searchHits = remember(entries, query) { AllLogic.search(entries, query) }
    // Keyed on entries alone, so typing in the search field never regroups the catalog.
    val catalog = remember(entries) { AllLogic.grouped(entries) }

    // Each tile keeps its key in the grid item; the grid's click handler uses that key to find the
    // original AllEntry again.
    val serviceItems = remember(tiles) {
        tiles.map { tile -> FlexServiceItem(tile.key, tile.title, tile.icon, tile.tint) }
    }
    // 그리드 열 수는 최대 8열
    val columns = FlexServiceGridDefaults.columnsFor(widthClass).coerceAtMost(8)

    // Reselecting the current tab animates the list back to its first item.
    OnTabReselect { listState.animateScrollToItem(0) }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            Column(Modifier.fillMaxWidth().background(FlexColors.grey100)) {
                FlexTabHeader(
                    title = "전체",
                    actions = {
                        FlexHeaderLink(text = "설정", onClick = onOpenSettings)
                    },
                )
                // Capped at 840dp, the same content width the list uses inside its gutters, so the
                // field lines up with the cards below.
                FlexSearchField(
                    query = query,
                    onQueryChange = onQueryChange,
                    placeholder = "기능 검색",
                    containerColor = FlexColors.white,
                    modifier = Modifier
                        .fillMaxWidth()
                        .contentMaxWidth(840.dp)
                        .padding(
                            start = FlexV3.screenGutter,
                            end = FlexV3.screenGutter,
                            bottom = 10.dp,
                        ),
                )
            }
        },
        bottomBar = { FlexTabBarSlot() },
        snackbarHost = { FlexSnackbarHost(snackbarHostState) },
        containerColor = FlexColors.grey100,
        contentWindowInsets = FlexWindowInsets.systemBars,
    ) { inner ->
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = inner.calculateStartPadding(layoutDirection),
                    top = inner.calculateTopPadding(),
                    end = inner.calculateEndPadding(layoutDirection),
                )
                .contentMaxWidth(840.dp + FlexV3.screenGutter * 2),
            contentPadding = PaddingValues(
                start = FlexV3.screenGutter,
                top = 2.dp,
                end = FlexV3.screenGutter,
                bottom = inner.calculateBottomPadding() +
                    assistantBarInset + 16.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
        ) {
            // While searching, the header, grid, catalog and footer are all left out and only the
            // results card is shown.
            if (searching) {
                item("results", contentType = "card") {
                    // With no hits the title is null, so the card holds just the empty-state row.
                    FlexGroupCard(title = if (searchHits.isEmpty()) null else "검색 결과 ${searchHits.size}") {
                        if (searchHits.isEmpty()) {
                            // Passing null for onClick leaves this placeholder row with nothing to
                            // open.
                            FlexMenuRow(
                                title = "찾는 기능이 없어요",
                                onClick = null,
                                subtitle = "다른 말로 찾아보세요",
                                icon3d = FlexImages.flatSearch,
                            )
                        }
                        // When there are no hits this adds nothing, so only the placeholder above
                        // appears.
                        searchHits.forEach { entry -> AllRow(entry, onOpen) }
                    }
                }
            } else {
                if (header != null) {
                    // Shown only outside search, matching the header parameter's documented
                    // behaviour.
                    item("account", contentType = "account") { header() }
                }
                // 맨 위는 "빠른 실행" 그리드 카드. 전체 목록은 아래.
                if (serviceItems.isNotEmpty()) {
                    // The grid card is skipped entirely when no tiles are supplied.
                    item("quick", contentType = "grid") {
                        FlexGroupCard(
                            title = "빠른 실행",
                            titleStyle = FlexGroupTitleStyle.Bold,
                            contentPadding = PaddingValues(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 14.dp),
                        ) {
                            // A tapped grid item is mapped back by key to the first tile with that
                            // key. If no tile matches, nothing is opened.
                            FlexServiceGrid(
                                items = serviceItems,
                                onClick = { item -> tiles.find { it.key == item.key }?.let(onOpen) },
                                columns = columns,
                            )
                        }
                    }
                }
                // Each section is keyed by its name, and LazyColumn rejects duplicate keys, so a
                // section may appear at most once in the catalog.
                items(
                    catalog,
                    key = { (section, _) -> section.name },
                    contentType = { "card" },
                ) { (section, rows) ->
                    FlexGroupCard(title = section.title) {
                        rows.forEach { entry -> AllRow(entry, onOpen) }
                    }
                }
                // Spacer items keep the footer gap inside the list, so it scrolls along with the
                // content.
                item("footer", contentType = "footer") {
                    Spacer(Modifier.height(8.dp))
                }
                item("app-name", contentType = "footer") {
                    // The list already applies screenGutter as content padding, so subtracting it
                    // here puts the text exactly textGutter from the screen edge.
                    Text(
                        "FLEX HELPER · 개인용 앱",
                        modifier = Modifier.padding(horizontal = FlexV3.textGutter - FlexV3.screenGutter, vertical = 8.dp),
                        color = FlexColors.grey500,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                item("app-name-end", contentType = "footer") { Spacer(Modifier.height(4.dp)) }
            }
            // An empty keyed item placed after both branches, so the list always ends with the
            // same key whether or not a search is running.
            item(key = "end") { }
        }
    }
}

/**
 * Only the None action disables the row. Voice and Privacy rows stay clickable but show no
 * chevron, while every other action gets both a click and a chevron.
 */
@Composable
private fun AllRow(entry: AllEntry, onOpen: (AllEntry) -> Unit) {
    // None 은 누를 수 없는 행. 음성·개인정보 항목은 누를 수 있어도 화살표를 숨긴다.
    val disabled = entry.action == AllAction.None
    // For example, a Voice entry gets an onClick that calls onOpen but has showChevron false. A
    // None entry gets onClick null and no chevron.
    FlexMenuRow(
        title = entry.title,
        icon3d = entry.icon,
        iconTint = entry.tint,
        trailingText = entry.trailing,
        trailingTextColor = if (entry.trailingAttention) FlexColors.orange600 else FlexColors.grey500,
        showChevron = !disabled && entry.action !is AllAction.Voice &&
            entry.action !is AllAction.Privacy,
        onClick = if (disabled) null else ({ onOpen(entry) }),
    )
}

/**
 * The preview supplies five entries across four sections and uses the first three as tiles. Its
 * empty query makes the catalog branch render.
 */
@FlexPreviews
@Composable
private fun AllScreenPreview() {
    val sample = listOf(
        AllEntry("inv-list", AllSection.Inventory, "재고 목록", FlexImages.flatInventory, PastelTone.Orange.container, AllAction.None, trailing = "이번 달 12건"),
        AllEntry("inv-add", AllSection.Inventory, "재고 추가", FlexImages.flatCamera, PastelTone.Blue.container, AllAction.None, trailing = "스캔·갤러리·파일"),
        AllEntry("ct-members", AllSection.Contract, "회원 목록", FlexImages.flatMember, PastelTone.Purple.container, AllAction.None, trailing = "회원 48명"),
        AllEntry("ai-account", AllSection.Ai, "AI 계정", FlexImages.flatAi, PastelTone.Purple.container, AllAction.None, trailing = "아직 연결된 AI가 없어요", trailingAttention = true),
        AllEntry("app-version", AllSection.App, "버전", FlexImages.flatTip, FlexColors.grey100, AllAction.None, trailing = "3.0.0"),
    )
    FlexTheme {
        // The host state is remembered so it survives recomposition of the preview.
        val snack = remember { SnackbarHostState() }
        AllScreen(
            query = "",
            onQueryChange = {},
            tiles = sample.take(3),
            entries = sample,
            snackbarHostState = snack,
            onOpen = {},
            onOpenSettings = {},
        )
    }
}
