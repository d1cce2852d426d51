/*
 * Wraps Material 3 scaffolds and helpers into reusable page shells. FlexPage owns its vertical
 * scroll and feeds that scroll state to the collapsing title, so the top bar reacts to how far the
 * column has moved. FlexTabPage leaves scrolling to its content and only passes the assistant bar
 * inset down as bottom padding. FlexPageState shows exactly one of skeleton, failure view or
 * content, and FlexRefreshBox overlays a pull indicator on any content. KDatePickerSheet converts
 * between kotlinx-datetime and java.time dates around DatePickerSheet.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.navigation.LocalAssistantBarInset
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3

import kotlinx.datetime.LocalDate

/**
 * 일반적인 앱 페이지를 스캐폴드한다.
 *
 * 스캐폴드는 상단 바, 사용자 메시지 스낵바 호스트, 스크롤되는 콘텐츠 영역,
 * 그리고 선택적 하단 바를 담당한다. 기본 하단 바는 비어 있다.
 */
@Composable
fun FlexPage(
    title: String,
    onBack: (() -> Unit)?,
    snackbarHostState: SnackbarHostState,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The column's verticalScroll below and the collapsing title state must use this one instance,
    // or the top bar would not follow the real scroll position.
    val scrollState = rememberScrollState()
    // 스크롤 위치에 따라 상단 바의 배경과 제목 접힘 상태가 바뀐다.
    val collapsingState = rememberCollapsingTitleState(scrollState)
    // The top bar and the scaffold both use grey100, so the bar blends into the page background
    // until scrolling adds the backdrop.
    Scaffold(
        modifier = modifier,
        topBar = {
            FlexTopBar(
                title = title,
                onBack = onBack,
                containerColor = FlexColors.grey100,
                titleVisible = collapsingState.isCollapsed,
                showDivider = collapsingState.isScrolled,
                actions = actions,
            )
        },
        bottomBar = bottomBar,
        snackbarHost = { FlexSnackbarHost(snackbarHostState) },
        containerColor = FlexColors.grey100,
        contentWindowInsets = FlexWindowInsets.systemBars,
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding)
                .verticalScroll(scrollState)
                .contentMaxWidth()
                .padding(horizontal = FlexV3.screenGutter)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
        ) {
            // The title is the first child of the scrolling column, so it scrolls away with the
            // content. The column already applies screenGutter on each side, so the start padding
            // adds only the difference up to textGutter. For example, if textGutter were 24 dp and
            // screenGutter 16 dp, the padding would be 8 dp.
            FlexPageTitle(
                title = title,
                subtitle = subtitle,
                horizontalPadding = FlexV3.textGutter - FlexV3.screenGutter,
            )
            // The caller's items follow the title, and spacedBy puts cardGap between every child,
            // including between the title and the first item.
            content()
        }
    }
}

/**
 * 안전 영역 인식을 갖춘 탭 루트 스캐폴드.
 *
 * [content]는 하단 어시스턴트 바 높이만큼의 하단 패딩을 받는다.
 * [onBack]이 있으면 뒤로 가기 상단 바를, 없으면 탭 헤더를 보여준다.
 */
@Composable
fun FlexTabPage(
    title: String,
    snackbarHostState: SnackbarHostState,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // This is read from the composition local during composition and passed below as the bottom
    // padding value.
    val assistantBarInset = LocalAssistantBarInset.current
    // No scroll state is created here, unlike in FlexPage. The content gets a Box that fills the
    // padded area and must handle its own scrolling. The bottom bar is the tab root's slot, which
    // draws nothing outside a tab root.
    Scaffold(
        modifier = modifier,
        topBar = {
            if (onBack != null) {
                // With a back callback, this top bar shows the subtitle itself. FlexPage instead
                // renders the subtitle in the scrolling title.
                FlexTopBar(
                    title = title,
                    onBack = onBack,
                    subtitle = subtitle,
                    containerColor = FlexColors.grey100,
                    actions = actions,
                )
            } else {
                // Tab roots without a back action get the header instead of the top bar, with the
                // same actions slot.
                FlexTabHeader(title = title, subtitle = subtitle, actions = actions)
            }
        },
        bottomBar = tabBarContent,
        snackbarHost = { FlexSnackbarHost(snackbarHostState) },
        containerColor = FlexColors.grey100,
        contentWindowInsets = FlexWindowInsets.systemBars,
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding)) {
            // 어시스턴트 바에 가려지지 않도록 그 높이를 하단 패딩으로 넘긴다.
            content(PaddingValues(bottom = assistantBarInset))
        }
    }
}

/**
 * 로딩-실패-콘텐츠 슬롯.
 *
 * 로딩 중이면 [skeleton]을, [failure]가 있으면 실패 뷰를 보여준다.
 * 콘텐츠는 오직 [loading]이 거짓이고 [failure]가 없을 때만 구성된다.
 */
@Composable
fun FlexPageState(
    loading: Boolean,
    failure: FlexFailure?,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    skeleton: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    // TopStart alignment anchors whichever branch is shown at the top-left of the box.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The branch order matters: loading is checked first, so loading=true with a non-null
        // failure still shows the skeleton, for example while a retry runs.
        when {
            loading -> skeleton()
            failure != null -> FlexFailureView(failure, onRetry)
            else -> content()
        }
    }
}

/**
 * 머티어리얼 `PullToRefreshBox`를 감싼 풀투리프레시 래퍼.
 */
@Composable
fun FlexRefreshBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    indicatorTopPadding: Dp = 0.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    // The box and the custom indicator share this state, so the indicator tracks the same pull
    // progress the box measures.
    val pullState = rememberPullToRefreshState()
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = onRefresh,
        modifier = modifier,
        state = pullState,
        indicator = {
            // 인디케이터를 상단 중앙에 두고 [indicatorTopPadding]만큼 아래로 내린다.
            PullToRefreshDefaults.Indicator(
                state = pullState,
                isRefreshing = refreshing,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = indicatorTopPadding),
            )
        },
        content = content,
    )
}

/**
 * kotlinx-datetime [LocalDate]를 주고받는 [DatePickerSheet] 래퍼.
 *
 * 시트에는 java.time 날짜로 변환해 넘기고, 선택 결과는 다시 [LocalDate]로 돌려준다.
 */
@Composable
fun KDatePickerSheet(
    initialDate: LocalDate?,
    onConfirm: (LocalDate?) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "날짜 선택",
    allowClear: Boolean = true,
    yearRange: IntRange = 2000..2100,
) {
    // The date is rebuilt field by field from year, month number and day, so the calendar date
    // stays the same. A null initial date stays null.
    val javaDate = initialDate?.let { java.time.LocalDate.of(it.year, it.monthNumber, it.dayOfMonth) }
    // Keying on onConfirm rebuilds the converting lambda only when the caller passes a new
    // callback. A null pick, such as a cleared date, is forwarded as null.
    val onPick = remember(onConfirm) {
        { picked: java.time.LocalDate? ->
            onConfirm(picked?.let { LocalDate(it.year, it.monthValue, it.dayOfMonth) })
        }
    }
    // All other arguments pass through unchanged, with yearRange defaulting to 2000..2100 at this
    // layer.
    DatePickerSheet(
        initialDate = javaDate,
        onConfirm = onPick,
        onDismiss = onDismiss,
        modifier = modifier,
        title = title,
        allowClear = allowClear,
        yearRange = yearRange,
    )
}
