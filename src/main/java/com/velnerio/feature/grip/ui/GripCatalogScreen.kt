/*
 * Shows a searchable price list of grips, grouped by brand, in a staggered grid, and opens a
 * detail bottom sheet for the grip whose row is tapped. Each query change recomputes the brand
 * groups through GripCatalog, and a saved grip id drives which sheet, if any, is shown. The grid's
 * scroll state feeds two derived flags: one draws the top-bar divider and the other reveals the
 * top-bar title. GripDetailSheet is public and takes an optional RankedGrip, so it can also show
 * ranking details when a caller passes a pick.
 */
package com.velnerio.feature.grip.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.itemsIndexed
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexPageTitle
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSearchField
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.components.rememberWindowWidthClass
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexDimens
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.grip.domain.Grip
import com.velnerio.feature.grip.domain.GripCatalog
import com.velnerio.feature.grip.domain.RankedGrip

/**
 * Fallback line for CatalogRow when a grip has no recommendFor text. The detail sheet uses its
 * own, longer fallback sentence, so changing this constant does not change the sheet.
 */
private const val NO_CHEAT_SHEET_ROW = "치트키 표에는 설명이 없는 모델"

/**
 * 그립 가격표 — 모델·제조사·특징·가격으로 검색.
 */
@Composable
fun GripCatalogScreen(
    onBack: () -> Unit,
    // true면 첫 진입 시 검색칸에 포커스하고 키패드를 띄운다(1회만).
    focusSearch: Boolean = false,
) {
    // Kept with rememberSaveable so the typed query survives configuration changes and process
    // restoration.
    var query by rememberSaveable { mutableStateOf("") }
    // Held as a State object rather than only delegated, because the brand-card items receive this
    // object and write the tapped grip's id into it.
    val selectedState = rememberSaveable { mutableStateOf<String?>(null) }
    // Stores a grip id, not a Grip, so it can be saved; it is resolved back to a Grip through
    // GripCatalog.byId further down.
    var selected by selectedState

    // Recomputed only when query changes. Each group is a pair whose first value keys the brand
    // card and whose second value is that brand's grip list.
    val groups = remember(query) { GripCatalog.groupedByBrand(GripCatalog.search(query)) }
    // Counts grips across all groups. For example, groups of 3 and 2 grips give 5 for the result
    // label.
    val total = groups.sumOf { it.second.size }

    val listState = rememberLazyStaggeredGridState()
    // Becomes true only after the first item has scrolled away or the offset passes 40dp, so the
    // top-bar title appears later than the divider.
    val chromeCollapsed by rememberGridCollapsed(listState)
    // Becomes true at any non-zero scroll and drives only the top-bar divider.
    val scrolled by remember(listState) { derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0 } }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Attached to the search field inside the grid's header item, so it only works once that item
    // has been composed.
    val searchFocusRequester = remember { FocusRequester() }
    // rememberSaveable이라 상태 복원 후에도 다시 포커스하지 않는다.
    var focusRequested by rememberSaveable { mutableStateOf(false) }
    // After focusRequested turns true, this branch drops out of composition and the effect is not
    // launched again.
    if (focusSearch && !focusRequested) {
        // Keyed on Unit, so recomposition does not restart it while the branch stays active.
        LaunchedEffect(Unit) {
            // 한 프레임 기다린 뒤 포커스를 요청한다.
            withFrameNanos {}
            // requestFocus can throw if the requester is not yet attached to a node. The failure
            // is caught here, so the keyboard stays closed instead of crashing.
            val focused = runCatching { searchFocusRequester.requestFocus() }.isSuccess
            // 포커스가 실제로 잡혔을 때만 키패드를 연다.
            if (focused) keyboard?.show()
            // Set whether or not focus succeeded, so a failed attempt is never retried.
            focusRequested = true
        }
    }
    // 넓은 화면에서는 2열로 놓는다.
    val cols = if (rememberWindowWidthClass().isExpanded) 2 else 1
    // This gutter is added to both horizontal content paddings and passed to textInset, so header
    // and footnote text line up with the cards.
    val grid = gripGutter()

    // Null when nothing is selected or when the saved id no longer matches a catalog entry; in
    // both cases no sheet is shown.
    val sheetSlot = selected?.let(GripCatalog::byId)

    Scaffold(
        topBar = {
            FlexTopBar(
                title = "그립 가격표",
                onBack = onBack,
                containerColor = gripScreenColor,
                showDivider = scrolled,
                titleVisible = chromeCollapsed,
            )
        },
        containerColor = gripScreenColor,
        contentWindowInsets = FlexWindowInsets.systemBars,
    ) { inner ->
        val layoutDir = LocalLayoutDirection.current
        // consumeWindowInsets marks the Scaffold padding as used, so imePadding adds only the
        // keyboard height beyond the system-bar insets instead of counting them twice. Top padding
        // gets no gutter, and bottom padding gets an extra 24dp so the last card clears the bar.
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Fixed(cols),
            // 키보드가 올라오면 콘텐츠를 밀어 올려 결과 영역을 지킨다.
            modifier = Modifier.fillMaxSize()
                .consumeWindowInsets(inner)
                .imePadding()
                // 2열일 때는 더 넓은 최대 폭을 쓴다.
                .contentMaxWidth(if (cols == 2) gripWideMaxWidth else FlexDimens.contentMaxWidth),
            state = listState,
            // 좌우는 Scaffold 인셋에 그립 고유 거터를 더한다.
            contentPadding = PaddingValues(
                start = inner.calculateStartPadding(layoutDir) + grid,
                top = inner.calculateTopPadding(),
                end = inner.calculateEndPadding(layoutDir) + grid,
                bottom = inner.calculateBottomPadding() + 24.dp,
            ),
            verticalItemSpacing = FlexV3.cardGap,
            horizontalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
        ) {
            // 1) 제목·검색 헤더
            item(key = "header", span = StaggeredGridItemSpan.FullLine) {
                // Title, search field and optional result count share one full-width item, so they
                // scroll away together with the list.
                Column {
                    FlexPageTitle(
                        title = "그립 가격표",
                        subtitle = "총 ${GripCatalog.grips.size}종 · 매장 가격표 기준",
                        horizontalPadding = textInset(grid),
                        trailing = { Icon(FlexIcons.search, contentDescription = null) },
                    )

                    // Editing the query also clears the selection, so an open sheet closes once
                    // the results change.
                    FlexSearchField(
                        query = query,
                        onQueryChange = { query = it; selected = null },
                        placeholder = "모델·제조사·특징·가격으로 검색",
                        modifier = Modifier.fillMaxWidth().focusRequester(searchFocusRequester),
                        // 키보드를 닫아 결과를 가리지 않게 한다.
                        onSearch = { focusManager.clearFocus() },
                        containerColor = FlexColors.white,
                    )

                    // The count shows only for a non-blank query. An empty query lists the whole
                    // catalog, and the subtitle already shows that total.
                    if (query.isNotBlank()) {
                        Text(
                            text = "검색 결과 ${total}개",
                            style = MaterialTheme.typography.labelLarge.withTabularNumbers(),
                            color = FlexColors.grey600,
                            modifier = Modifier.padding(
                                start = textInset(grid),
                                top = 14.dp,
                                bottom = 2.dp,
                            ),
                        )
                    }
                }
            }

            // 검색 결과가 없을 때: 빈 상태 카드와 검색어 지우기 버튼.
            if (groups.isEmpty()) {
                // Shown only when the search returns no groups. No brand cards or footnote are
                // emitted in that case.
                item(key = "empty", span = StaggeredGridItemSpan.FullLine) {
                    GripCard {
                        // Clearing the query changes the remember key above, which restores the
                        // full grouped list and closes the keyboard.
                        EmptyState(
                            title = "찾는 그립이 없어요",
                            message = "모델명이나 제조사 이름으로 다시 검색해 보세요.",
                            actionText = "검색어 지우기",
                            onAction = { query = ""; focusManager.clearFocus() },
                            icon3d = FlexImages.flatSearch,
                        )
                    }
                }
            }

            // 2) 제조사별 카드 — 카드 하나에 해당 제조사의 그립 행을 담고(제목은 제조사와 개수), 행을 누르면 상세 시트를 연다.
            itemsIndexed(groups, key = { _, group -> "brand_${group.first}" }) { index, _ ->
                ItemsIndexedContent(groups, selectedState)(this, index)
            }

            // 3) 가격·설명 출처 안내
            if (groups.isNotEmpty()) {
                // Emitted only when at least one brand card is shown, so it never sits under the
                // empty-state card.
                item(key = "footnote", span = StaggeredGridItemSpan.FullLine) {
                    Text(
                        text = "가격은 매장 그립 가격표 기준이고, 설명은 직원용 치트키 표에서 가져왔어요. 줄을 누르면 자세히 볼 수 있어요.",
                        modifier = Modifier.padding(horizontal = textInset(grid), vertical = 6.dp),
                        color = FlexColors.grey500,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }

    if (sheetSlot != null) GripDetailSheet(grip = sheetSlot, onDismiss = { selected = null })
}

/** 첫 항목이 지나갔거나 40dp 넘게 스크롤되면 상단 바를 접는다. */
@Composable
private fun rememberGridCollapsed(state: LazyStaggeredGridState): State<Boolean> {
    // Converted to pixels because firstVisibleItemScrollOffset is measured in pixels. Keying on
    // this value rebuilds the derived state if density changes.
    val chromeCollapseOffsetPx = with(LocalDensity.current) { 40.dp.roundToPx() }
    return remember(state, chromeCollapseOffsetPx) { derivedStateOf { state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset > chromeCollapseOffsetPx } }
}

// 가격표 한 줄: 모델명(+퍼터 전용 배지)과 추천 대상, 오른쪽에 가격과 화살표.
@Composable
internal fun CatalogRow(grip: Grip, onClick: () -> Unit) {
    // The whole row is one click target with a press-scale effect and an accessibility click
    // label, and it is at least one list-row height tall.
    Row(
        modifier = Modifier.fillMaxWidth()
            .flexClickable(onClick = onClick, pressedScale = 0.98f, onClickLabel = "자세히 보기", shape = FlexShapeTokens.rowPress)
            .heightIn(min = FlexDimens.listRowHeight)
            .padding(horizontal = FlexV3.cardPadding, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the text column take the leftover width, which pushes the price and
        // chevron to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill=false lets a long title shrink and end in an ellipsis while the
                // putter badge stays visible.
                Text(
                    text = grip.title, style = MaterialTheme.typography.titleMedium,
                    color = FlexColors.grey900,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (grip.isPutterGrip) {
                    Spacer(Modifier.width(6.dp))
                    FlexBadge(text = "퍼터 전용", tone = BannerTone.Info)
                }
            }
            Spacer(Modifier.height(2.dp))
            // 설명이 없는 모델은 흐린 색으로 안내 문구를 보인다.
            val role = grip.recommendFor ?: NO_CHEAT_SHEET_ROW
            Text(
                role, color = if (grip.recommendFor == null) FlexColors.grey400 else FlexColors.grey600,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(12.dp))
        // Tabular digits give every price the same digit width, so amounts line up across rows.
        Text(
            KoreanFormat.won(grip.price),
            color = FlexColors.grey900,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium.withTabularNumbers(),
        )
        Spacer(Modifier.width(4.dp))
        Icon(FlexIcons.chevronRight, null, Modifier.size(18.dp), tint = FlexColors.grey400)
    }
}

/** 그립 상세 시트. [pick]이 있으면 순위·예산 초과·사유·주의를 함께 보인다. */
@Composable
fun GripDetailSheet(grip: Grip, onDismiss: () -> Unit, pick: RankedGrip? = null) {
    // Callers without a ranking pass no pick, and the sheet then shows only the grip's own
    // details.
    FlexBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState())
                .padding(horizontal = FlexSheetDefaults.horizontalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The badge row and its bottom spacer are drawn only when at least one badge will
            // appear.
            if (pick != null || grip.isPutterGrip) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (pick != null) {
                        RankBadge(pick.rank)
                        // The over-budget badge needs a pick, because overBudget exists only on
                        // RankedGrip.
                        if (pick.overBudget) {
                            Spacer(Modifier.width(6.dp))
                            FlexBadge(text = "예산 초과", tone = BannerTone.Warning)
                        }
                    }
                    if (grip.isPutterGrip) {
                        // The leading spacer is added only when a rank badge precedes this one, so
                        // a lone putter badge starts flush left.
                        if (pick != null) Spacer(Modifier.width(6.dp))
                        FlexBadge(text = "퍼터 전용", tone = BannerTone.Info)
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            GripName(grip, titleStyle = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(6.dp))
            Text(
                KoreanFormat.won(grip.price), style = MaterialTheme.typography.displayLarge.withTabularNumbers(),
                color = FlexColors.grey900,
            )

            // 사유·주의는 pick이 있을 때만.
            if (pick != null && pick.reasons.isNotEmpty()) {
                Spacer(Modifier.height(20.dp))
                ReasonCheckList(reasons = pick.reasons)
            }
            if (pick != null && pick.cautions.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                CautionList(cautions = pick.cautions)
            }
            Spacer(Modifier.height(20.dp))
            // Uses its own fallback sentence, separate from NO_CHEAT_SHEET_ROW, and mutes it when
            // recommendFor is null.
            LabeledText(
                label = "이런 손님에게 추천",
                text = grip.recommendFor ?: "치트키 표에는 설명이 없는 모델이에요",
                muted = grip.recommendFor == null,
            )

            Spacer(Modifier.height(14.dp))
            LabeledText(
                label = "쉽게 설명하면",
                text = grip.explanation,
                modifier = Modifier.fillMaxWidth()
                    .background(FlexColors.grey50, FlexShapeTokens.innerTile)
                    .padding(16.dp),
            )
            // The source note section, with its spacer, appears only when the grip has one.
            grip.sourceNote?.let { note ->
                Spacer(Modifier.height(12.dp))
                GripNote(note)
            }
            Spacer(Modifier.height(24.dp))
            // The button goes through the sheet scope's hideThen instead of calling onDismiss
            // directly, so the sheet's own hide step runs before the dismiss callback.
            FlexPrimaryButton("확인", onClick = { this@FlexBottomSheet.hideThen(onDismiss) }, modifier = Modifier.fillMaxWidth())
        }
    }
}
