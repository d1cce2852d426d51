/*
 * Builds the grip recommendation intro: a start card, a numbered "how it works" list and a
 * price-list card, stacked in one scrolling column. Whether the screen is a tab root picks a tab
 * header or a back-arrow top bar, and the same flag sets the content width cap, the top padding
 * and whether a page title is drawn. The screen holds only its scroll state, which the collapsing
 * title and the tab-reselect handler both read. Navigation is left entirely to the four callbacks,
 * and the opening "Price list" header link and the price row both call onOpenCatalog.
 */
package com.velnerio.feature.grip.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.FlexButtonSize
import com.velnerio.core.ui.components.FlexGroupTitleStyle
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.PastelTone
import com.velnerio.core.ui.components.appearAnimation
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexHeaderLink
import com.velnerio.core.ui.components.FlexPageTitle
import com.velnerio.core.ui.components.FlexTabHeader
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.Icon3D
import com.velnerio.core.ui.components.rememberCollapsingTitleState
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexDimens
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.navigation.LocalAssistantBarInset
import com.velnerio.core.ui.navigation.OnTabReselect
import com.velnerio.core.ui.navigation.isTabRoot
import com.velnerio.core.ui.navigation.FlexTabBarSlot
import com.velnerio.feature.grip.domain.GripAnswers
import com.velnerio.feature.grip.domain.GripCatalog

/** 그립 추천 소개 — 시작 카드, 이렇게 진행해요, 가격표 진입. (탭 루트면 탭 헤더, 상세면 뒤로 TopBar) */
@Composable
fun GripIntroScreen(
    onBack: () -> Unit,
    onStart: () -> Unit,
    onOpenCatalog: () -> Unit,
    onSearchCatalog: () -> Unit,
) {
    // Read once per composition; this one flag drives the header choice, the width cap, the top
    // padding and the inline page title below.
    val tabRoot = isTabRoot()
    val scroll = rememberScrollState()
    // Derived from the same scroll state as the column, so the top bar's scrolled and collapsed
    // flags follow the content; only the non-tab top bar reads them.
    val titleState = rememberCollapsingTitleState(scroll)
    val gutter = gripGutter()
    // Added to the bottom padding so the final note can scroll clear of the assistant bar instead
    // of ending underneath it.
    val assistantBarInset = LocalAssistantBarInset.current
    // 탭 재탭 시 맨 위로 스크롤.
    OnTabReselect { scroll.animateScrollTo(0) }

    Scaffold(
        containerColor = gripScreenColor,
        contentWindowInsets = FlexWindowInsets.systemBars,
        topBar = {
            if (tabRoot) {
                // A tab root has no back action, so onBack is never used on this branch.
                FlexTabHeader(title = "그립") {
                    FlexHeaderLink(text = "가격표", onClick = onOpenCatalog)
                }
            } else {
                // In detail mode the title sits in the bar and collapses on scroll, while
                // FlexPageTitle below shows the large version.
                FlexTopBar(
                    title = "그립 추천", onBack = onBack, containerColor = gripScreenColor,
                    showDivider = titleState.isScrolled,
                    titleVisible = titleState.isCollapsed,
                ) {
                    FlexHeaderLink(text = "가격표", onClick = onOpenCatalog)
                }
            }
        },
        bottomBar = { FlexTabBarSlot() },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .consumeWindowInsets(pad)
                .verticalScroll(scroll)
                .contentMaxWidth(if (tabRoot) gripTabMaxWidth else FlexDimens.contentMaxWidth)
                .padding(horizontal = gutter)
                .padding(top = if (tabRoot) 4.dp else 0.dp, bottom = 24.dp + assistantBarInset),
            verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
        ) {
            // Drawn only in detail mode because the tab header already carries the title;
            // textInset(gutter) lines it up with text inside the cards.
            if (!tabRoot) FlexPageTitle(title = "그립 추천", horizontalPadding = textInset(gutter))
            // appearAnimation indices 0 to 3 set the entrance order of the four blocks, and each
            // key is distinct so each block animates on its own.
            StartCard(onStart = onStart, modifier = Modifier.appearAnimation(0, key = "gripStart"))

            FlexGroupCard(
                modifier = Modifier.appearAnimation(1, key = "gripSteps"),
                title = "이렇게 진행돼요",
                titleStyle = FlexGroupTitleStyle.Bold,
            ) {
                // Badge numbers are the list index plus one, so the first step shows 1; adding an
                // entry to introSteps adds a numbered row with no other change.
                introSteps.forEachIndexed { i, step ->
                    StepRow(number = i + 1, step = step)
                }
            }

            FlexGroupCard(
                modifier = Modifier.appearAnimation(2, key = "gripPrices"),
                title = "가격표",
                titleStyle = FlexGroupTitleStyle.Bold,
            ) {
                // The trailing count comes from GripCatalog.grips.size, so with 40 grips it reads
                // "40종" and follows the catalog automatically.
                FlexMenuRow(
                    title = "그립 가격표",
                    onClick = onOpenCatalog,
                    subtitle = "매장 가격표 기준",
                    icon3d = GripRowIcons.price,
                    iconTint = FlexV3.tintYellow,
                    trailingText = "${GripCatalog.grips.size}종",
                    showChevron = true,
                )
                // Routes to onSearchCatalog, a separate entry from the plain price list above.
                FlexMenuRow(
                    title = "모델·제조사로 찾기",
                    onClick = onSearchCatalog,
                    icon3d = GripRowIcons.search,
                    iconTint = PastelTone.Blue.container,
                    showChevron = true,
                )
            }

            // Uses the same textInset as the page title so the loose note aligns with the card
            // text rather than the card edges.
            Text(
                text = "퍼터 그립은 첫 질문에서 '퍼터'를 고르면 따로 추천해요. 추가로 중요한 점과 예산은 건너뛰어도 돼요.",
                modifier = Modifier
                    .padding(horizontal = textInset(gutter), vertical = 6.dp)
                    .appearAnimation(3, key = "gripNote"),
                style = MaterialTheme.typography.bodySmall,
                color = FlexColors.grey500,
            )
        }
    }
}

/**
 * Hero card with the question count and the button that starts the recommendation flow.
 */
@Composable
private fun StartCard(onStart: () -> Unit, modifier: Modifier = Modifier) {
    // Counts the steps GripQuestions gives for a fresh GripAnswers(), so the subtitle number
    // follows the question definitions instead of a fixed value; it is recomputed on every
    // recomposition.
    val total = GripQuestions.stepsFor(GripAnswers()).size
    GripCard(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text all width left after the 12dp spacer and the 64dp icon, so
            // long text wraps instead of pushing the icon out.
            Column(modifier = Modifier.weight(1f)) {
                // Marked as a heading so screen readers can jump straight to it.
                Text(
                    "딱 맞는 그립을\n찾아드릴게요",
                    style = MaterialTheme.typography.headlineMedium,
                    color = FlexColors.grey900,
                    modifier = Modifier.semantics { heading() },
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "질문 ${total}개, 1분이면 끝나요\nAI 없이 바로 추천해요",
                    style = MaterialTheme.typography.bodyMedium,
                    color = FlexColors.grey600,
                )
            }
            Spacer(Modifier.width(12.dp))
            Icon3D(FlexImages.flatGrip, size = 64.dp)
        }
        Spacer(Modifier.height(20.dp))
        FlexPrimaryButton(text = "추천 시작", onClick = onStart, modifier = Modifier.fillMaxWidth(), size = FlexButtonSize.Medium)
    }
}

/** "이렇게 진행돼요"의 단계 한 줄. 번호 배지 + 제목/설명. */
@Composable
internal fun StepRow(number: Int, step: IntroStep) {
    // mergeDescendants makes the number badge, title and detail read as one item, and heightIn
    // keeps every row at least 64dp even with short text.
    Row(modifier = Modifier
        .fillMaxWidth()
        .semantics(mergeDescendants = true) {}
        .heightIn(min = 64.dp)
        .padding(horizontal = FlexV3.cardPadding, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Fixed-size tinted square that centers the step number, matching the icon container size
        // of menu rows.
        Box(
            modifier = Modifier
                .size(FlexV3.menuIconContainer)
                .background(FlexColors.blue50, RoundedCornerShape(FlexV3.menuIconRadius)),
            contentAlignment = Alignment.Center,
        ) {
            Text("$number", style = MaterialTheme.typography.labelLarge, color = FlexColors.blue600, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(step.title, color = FlexColors.grey900, style = FlexV3.menuTitle.copy(fontWeight = FontWeight.SemiBold))
            Spacer(Modifier.height(2.dp))
            // Keeps bodyMedium but borrows the font size and line height of menuTrailing so the
            // detail matches the secondary text of menu rows.
            Text(step.detail, color = FlexColors.grey600, style = MaterialTheme.typography.bodyMedium.copy(fontSize = FlexV3.menuTrailing.fontSize, lineHeight = FlexV3.menuTrailing.lineHeight))
        }
    }
}

/**
 * List order is the display order, and each position sets the badge number shown in StepRow.
 */
internal val introSteps = listOf(
    IntroStep("손님께 질문해요", "클럽·손 크기·땀·촉감·굵기를 차례로 물어요"),
    IntroStep("답을 고르면", "매장 가격표에 있는 그립 중에서만 골라요"),
    IntroStep("1~3순위를 보여드려요", "그립 이름과 가격, 추천 이유까지 한눈에 봐요"),
)
