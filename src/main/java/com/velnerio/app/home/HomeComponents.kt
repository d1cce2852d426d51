/*
 * Composables that draw the sections of a home screen, from the status-bar scrim and brand row
 * down to the privacy footer. Each section takes its data and callbacks as parameters and keeps no
 * state of its own, and the text it shows is worked out by HomeLogic from the values passed in.
 * The monthly summary and tools cards share featureTint, so a given feature id gets the same icon
 * background in both. Card sections are built from FlexGroupCard with FlexMenuRow rows, and an
 * empty or not-yet-loaded input is shown as a guidance or skeleton row instead of a blank card.
 */
package com.velnerio.app.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexGroupTitleStyle
import com.velnerio.core.ui.components.FlexHeaderLink
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexServiceGrid
import com.velnerio.core.ui.components.FlexServiceItem
import com.velnerio.core.ui.components.Icon3D
import com.velnerio.core.ui.components.IllustrationImage
import com.velnerio.core.ui.components.PastelTone
import com.velnerio.core.ui.components.SkeletonBlock
import com.velnerio.core.ui.navigation.FeatureEntry
import com.velnerio.core.ui.navigation.HomeRecentItem
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * The gap between the text gutter and the screen gutter. A row that already sits inside
 * screenGutter padding and adds this amount has its text at textGutter from the screen edge. For
 * example, gutters of 24 and 16 give an 8 inset.
 */
internal val HomeTextInset = FlexV3.textGutter - FlexV3.screenGutter

/** 상태 표시줄 높이만큼 Grey100 배경을 깐다. 높이가 0 이하면 그리지 않음. */
@Composable
internal fun HomeStatusBarScrim(height: Dp, modifier: Modifier = Modifier) {
    // A zero or negative height, such as when there is no status-bar inset, draws nothing instead
    // of adding a zero-height box.
    if (height <= 0.dp) return
    Box(modifier.fillMaxWidth().height(height).background(FlexColors.grey100))
}

/** 1) 앱 상단 브랜드 바. trailing 있으면 우측 배치. */
@Composable
internal fun HomeBrandRow(
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    // heightIn sets a minimum of the tab header height and not a fixed height, so the row can
    // still grow when the text is larger.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = FlexV3.tabHeaderHeight)
            .padding(horizontal = HomeTextInset),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IllustrationImage(
            FlexImages.brandMark,
            Modifier.size(28.dp),
            1f,
            shape = RoundedCornerShape(8.dp),
        )
        Spacer(Modifier.width(8.dp))
        // The title is marked as a heading so screen readers can move straight to it. maxLines = 1
        // keeps the bar on a single line.
        Text(
            "FLEX HELPER",
            style = MaterialTheme.typography.titleMedium,
            color = FlexColors.grey900,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.4.sp,
            maxLines = 1,
            modifier = Modifier.semantics { heading() },
        )
        // The weighted spacer takes up all the remaining width and pushes the trailing content to
        // the right edge. Without a trailing slot no spacer is added, and the mark and title stay
        // at the start.
        if (trailing != null) {
            Spacer(Modifier.weight(1f))
            trailing()
        }
    }
}

/** 2) 날짜 캡션 + 인사. */
@Composable
internal fun HomeGreeting(now: LocalDateTime, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth().padding(
            start = HomeTextInset,
            top = 4.dp,
            end = HomeTextInset,
            bottom = 16.dp,
        ),
    ) {
        // The caption uses only the date part of now and the greeting below uses only the time
        // part, so each HomeLogic call sees just the field it needs.
        Text(
            HomeLogic.dateCaption(now.toLocalDate()),
            style = MaterialTheme.typography.bodyMedium,
            color = FlexColors.grey600,
        )
        Spacer(Modifier.height(2.dp))
        // LineBreak.Heading asks the text layout to balance the lines when a long greeting wraps.
        Text(
            HomeLogic.greeting(now.toLocalTime()),
            style = FlexV3.pageTitle.copy(lineBreak = LineBreak.Heading),
            color = FlexColors.grey900,
            modifier = Modifier.semantics { heading() },
        )
    }
}

/** "AI를 연결해 주세요" — 클릭 가능 카드 + Blue Pill. */
@Composable
internal fun AiConnectCard(onConnect: () -> Unit, modifier: Modifier = Modifier) {
    // Horizontal content padding is zero so the menu row spans the full width of the card.
    FlexGroupCard(
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 6.dp),
    ) {
        // The pill and the row both call onConnect, so tapping the button or anywhere on the row
        // has the same effect.
        FlexMenuRow(
            title = "AI를 연결해 주세요",
            subtitle = "서류를 자동으로 읽고 말로 물어볼 수 있어요",
            icon3d = FlexImages.flatAi,
            iconContainer = PastelTone.Purple.container,
            trailing = {
                FlexPillButton("연결", onConnect, style = FlexPillStyle.Blue)
            },
            subtitleMaxLines = 2,
            onClick = onConnect,
        )
    }
}

/** 빠른 실행 — 서비스 타일 그리드. */
@Composable
internal fun QuickActionsCard(
    tiles: List<FlexServiceItem>,
    onTile: (FlexServiceItem) -> Unit,
    columns: Int,
    modifier: Modifier = Modifier,
) {
    FlexGroupCard(
        modifier = modifier,
        title = "빠른 실행",
        titleStyle = FlexGroupTitleStyle.Bold,
        contentPadding = PaddingValues(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 14.dp),
    ) {
        // The tiles keep the order of the list, and columns is passed through unchanged to decide
        // how many tiles sit in each grid row.
        FlexServiceGrid(items = tiles, onClick = onTile, columns = columns)
    }
}

/** 3) 이번 달 요약 — 그룹 카드(헤더 "n월 요약" + 달력 링크 + 행). */
@Composable
internal fun MonthCard(
    month: Int,
    highlights: List<MonthlyHighlight>,
    loaded: Boolean,
    featureById: Map<String, FeatureEntry>,
    onOpenFeature: (FeatureEntry) -> Unit,
    onOpenCalendar: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The title is built from the month number as given, so month = 3 shows "3월 요약". The calendar
    // link appears only when onOpenCalendar is not null.
    FlexGroupCard(
        modifier = modifier,
        title = "${month}월 요약",
        titleStyle = FlexGroupTitleStyle.Bold,
        titleTrailing = onOpenCalendar?.let {
            { FlexHeaderLink("달력", it) }
        },
        contentPadding = PaddingValues(start = 0.dp, top = 6.dp, end = 0.dp, bottom = 8.dp),
    ) {
        // While loading, two skeleton rows stand in for the content. The early return means
        // highlights are ignored even if they are not empty.
        if (!loaded) {
            repeat(2) { SkeletonRow() }
            return@FlexGroupCard
        }
        highlights.forEach { hl ->
            val feature = featureById[hl.featureId] ?: return@forEach
            // The trailing text is grey700 when the highlight has a value and the lighter grey500
            // when the value is null.
            FlexMenuRow(
                title = feature.title,
                icon3d = feature.icon3d,
                iconContainer = featureTint(feature.id),
                trailingText = HomeLogic.monthRowTrailing(hl),
                trailingTextColor = if (hl.value != null) FlexColors.grey700 else FlexColors.grey500,
                showChevron = true,
                onClick = { onOpenFeature(feature) },
            )
        }
    }
}

/** 4) 최근 기록 — 그룹 카드(헤더 "최근 기록" + 리스트). 비어 있으면 안내 행, onAdd 가 있으면 "재고 추가" 링크. */
@Composable
internal fun RecentCard(
    items: List<HomeRecentItem>,
    today: LocalDate,
    onOpen: (HomeRecentItem) -> Unit,
    onAdd: (() -> Unit)?, // "재고 추가" 링크 (0건 행)
    modifier: Modifier = Modifier,
) {
    FlexGroupCard(
        modifier = modifier,
        title = "최근 기록",
        titleStyle = FlexGroupTitleStyle.Bold,
        contentPadding = PaddingValues(start = 0.dp, top = 6.dp, end = 0.dp, bottom = 8.dp),
    ) {
        // An empty list shows one guidance row and then returns before the item loop. The "재고 추가"
        // pill appears only when onAdd is not null, and the row itself gets a null click handler.
        if (items.isEmpty()) {
            FlexMenuRow(
                title = "아직 기록이 없어요",
                subtitle = "서류를 찍으면 여기에 모여요",
                icon3d = FlexImages.flatReceipt,
                trailing = onAdd?.let {
                    { FlexPillButton("재고 추가", it, style = FlexPillStyle.Blue) }
                },
                onClick = null,
            )
            return@FlexGroupCard
        }
        // A null amount leaves the trailing text empty, and any other amount is formatted by
        // KoreanFormat.won. today is passed so HomeLogic can build each subtitle relative to the
        // current date.
        items.forEach { item ->
            FlexMenuRow(
                title = item.title,
                subtitle = HomeLogic.recentSubtitle(item, today),
                icon3d = item.icon3d,
                iconContainer = FlexColors.grey100,
                trailingText = item.amount?.let { KoreanFormat.won(it) },
                trailingTextColor = FlexColors.grey800,
                onClick = { onOpen(item) },
            )
        }
    }
}

/** 5) 업무 도구 — 기능 행 + extraRows 바로가기 행. 기능이 0건이면 안내 행을 맨 앞에 둔다. */
@Composable
internal fun ToolsCard(
    features: List<FeatureEntry>,
    summaries: Map<String, String>,
    onOpenFeature: (FeatureEntry) -> Unit,
    modifier: Modifier = Modifier,
    extraRows: List<HomeToolShortcut> = emptyList(),
    onOpenShortcut: (HomeToolShortcut) -> Unit = {},
) {
    FlexGroupCard(
        modifier = modifier,
        title = "업무 도구",
        titleStyle = FlexGroupTitleStyle.Bold,
        contentPadding = PaddingValues(start = 0.dp, top = 6.dp, end = 0.dp, bottom = 8.dp),
    ) {
        // This branch does not return, unlike the empty cases in the other cards. toolRows still
        // runs afterwards, so any extraRows shortcuts appear below this notice.
        if (features.isEmpty()) {
            FlexMenuRow(
                title = "기능을 불러오지 못했어요",
                subtitle = "앱을 완전히 종료한 뒤 다시 실행해 주세요",
                icon3d = FlexImages.flatEmpty,
                onClick = null,
            )
        }
        // HomeLogic.toolRows decides how features and shortcuts are ordered and merged, and the
        // when statement renders each of the two row kinds.
        HomeLogic.toolRows(features, extraRows).forEach { row ->
            when (row) {
                is HomeToolRow.Feature -> {
                    val f = row.feature
                    FlexMenuRow(
                        title = f.title,
                        subtitle = HomeLogic.toolSubtitle(f.id, f.description),
                        icon3d = f.icon3d,
                        iconContainer = featureTint(f.id),
                        trailingText = HomeLogic.toolTrailing(summaries[f.id]),
                        showChevron = true,
                        onClick = { onOpenFeature(f) },
                    )
                }
                is HomeToolRow.Shortcut -> {
                    val s = row.shortcut
                    // The shortcut is tinted by its featureId, so it shares the icon background of
                    // the feature it points to.
                    FlexMenuRow(
                        title = s.title,
                        subtitle = s.subtitle,
                        icon3d = s.icon3d,
                        iconContainer = featureTint(s.featureId),
                        showChevron = true,
                        onClick = { onOpenShortcut(s) },
                    )
                }
            }
        }
    }
}

/** 6) 개인용 앱 · 기기 정책 문구 중앙 정렬 (카드 경계선 없음). */
@Composable
internal fun PrivacyFooter(modifier: Modifier = Modifier) {
    // The arrangement and alignment center the icon and text together horizontally, with no card
    // around them.
    Row(
        modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon3D(FlexImages.flatPrivacy, size = 16.dp)
        Spacer(Modifier.width(6.dp))
        Text(
            "개인용 앱 · 기록은 이 휴대폰에만 저장돼요",
            style = MaterialTheme.typography.bodySmall,
            color = FlexColors.grey500,
            textAlign = TextAlign.Center,
        )
    }
}

/** "이번 달 요약" 로딩 스켈레톤. */
@Composable
private fun SkeletonRow() {
    // The minimum height and icon size come from the same menu-row tokens as the real rows, so the
    // placeholders take about the same space as the rows they stand in for.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = FlexV3.menuRowHeight)
            .padding(horizontal = FlexV3.cardPadding, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SkeletonBlock(Modifier, FlexV3.menuIconContainer, FlexV3.menuIconContainer, FlexV3.menuIconRadius)
        Spacer(Modifier.width(16.dp))
        SkeletonBlock(Modifier, 96.dp, 16.dp)
        // The weighted spacer pushes the last block to the right end, where the trailing text sits
        // in a loaded row.
        Spacer(Modifier.weight(1f))
        SkeletonBlock(Modifier, 120.dp, 14.dp)
    }
}

/** 기능별 PastelTone 컨테이너 색 — 그 밖의 기능은 Grey100. */
internal fun featureTint(featureId: String): Color = when (featureId) {
    "inventory" -> PastelTone.Orange.container
    "member" -> PastelTone.Purple.container
    "contract" -> PastelTone.Blue.container
    "grip" -> PastelTone.Green.container
    else -> FlexColors.grey100
}
