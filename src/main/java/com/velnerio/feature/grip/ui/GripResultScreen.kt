/*
 * Builds the grip recommendation result screen: the encoded answers are decoded, passed to
 * GripRecommender, and the resulting picks are laid out as a header, an optional notice banner, a
 * hero card for the first pick and a grouped card for the rest, or an empty state when there are
 * no picks. The screen has one piece of shared state, the saved rank in detailRank. Rows in
 * OtherPicksCard set it, and after the Scaffold it is looked up again in the picks to show
 * GripDetailSheet. The appearAnimation indices run from 0 (header) through 1 (note), 2 (hero) and
 * 3 (others) to 4 (source note), so sections appear top to bottom.
 */
package com.velnerio.feature.grip.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.CountUpText
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.FlexBottomActionBar
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexGroupTitleStyle
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexPageTitle
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.Hairline
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.appearAnimation
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.components.rememberCollapsingTitleState
import com.velnerio.core.ui.components.rememberWindowWidthClass
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexDimens
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.grip.domain.GripAnswers
import com.velnerio.feature.grip.domain.GripRecommendation
import com.velnerio.feature.grip.domain.GripRecommender
import com.velnerio.feature.grip.domain.RankedGrip

/** 치트키 표에 설명이 없는 모델의 빈 자리에 채우는 안내 문구. */
internal const val NO_CHEAT_SHEET_TEXT = "치트키 표에는 설명이 없는 모델이에요"

/**
 * Shown as the last item of the scrolling column, below every pick card and the empty state.
 */
private const val SOURCE_NOTE =
    "추천은 매장의 '골프그립 직원용 치트키' 표와 그립 가격표를 바탕으로 해요. 가격은 가격표 기준이에요."

/**
 * 추천 결과 화면. 인코딩된 답변을 풀어 [GripRecommender] 로 추천을 만들고,
 * 1순위는 [HeroPickCard], 나머지는 [OtherPicksCard] 로 보여 준다.
 * 넓은 화면에서 추천이 둘 이상이면 두 카드를 나란히 놓는다.
 */
@Composable
fun GripResultScreen(
    encodedAnswers: String,
    onBack: () -> Unit,
    onRestart: () -> Unit,
    onOpenCatalog: () -> Unit,
) {
    // Keyed on the raw string, so decoding runs again only when the encoded answers change, not on
    // every recomposition.
    val answers = remember(encodedAnswers) { GripAnswers.decode(encodedAnswers) }
    // Keyed on the decoded answers, so the recommendation and the summary labels below are rebuilt
    // only when the answers value changes.
    val recommendation = remember(answers) { GripRecommender.recommend(answers) }
    // Feeds the chips in ResultHeader; an empty list hides the chips entirely.
    val summaryLabels = remember(answers) { GripQuestions.summaryLabels(answers) }
    val scroll = rememberScrollState()

    // Reads the same scroll state that the content column scrolls with, so the top bar divider and
    // title follow the column's scroll position.
    val titleState = rememberCollapsingTitleState(scroll)
    // 2순위 이후가 실제로 있을 때만 두 패널 — 1개뿐이면 남는 칸을 빈 채로 두지 않는다.
    val twoPane = rememberWindowWidthClass().isExpanded && recommendation.picks.size > 1
    // The same gutter pads the column sides and, through textInset, sets the inset of the header
    // and source text.
    val sides = gripGutter()
    // Only the rank is stored, not the RankedGrip, so rememberSaveable can keep it across
    // recreation; null means no detail sheet is open.
    var detailRank by rememberSaveable { mutableStateOf<Int?>(null) }

    // The bottom bar holds the two actions and stays outside the scroll, so both buttons stay
    // visible while the column scrolls.
    Scaffold(
        topBar = {
            FlexTopBar(
                title = "추천 결과",
                onBack = onBack,
                containerColor = gripScreenColor,
                showDivider = titleState.isScrolled,
                titleVisible = titleState.isCollapsed,
            )
        },
        bottomBar = {
            FlexBottomActionBar(containerColor = gripScreenColor) {
                // Weights of 1 and 1.2 split the bar's width about 45% to 55% (1/2.2 and 1.2/2.2)
                // in favour of the restart button.
                FlexSecondaryButton(
                    text = "가격표 보기",
                    onClick = onOpenCatalog,
                    modifier = Modifier.weight(1f),
                    containerColor = FlexColors.white,
                )
                FlexPrimaryButton(
                    text = "처음부터 다시",
                    onClick = onRestart,
                    modifier = Modifier.weight(1.2f),
                )
            }
        },
        containerColor = gripScreenColor,
        contentWindowInsets = FlexWindowInsets.systemBars,
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .consumeWindowInsets(inner)
                .verticalScroll(scroll)
                .contentMaxWidth(if (twoPane) gripWideMaxWidth else FlexDimens.contentMaxWidth)
                .padding(horizontal = sides)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
        ) {
            // 연출을 제목 → (추천 카드/칩 → 보충) → 출처 안내 순으로 지연시켜 시선이
            // 위에서 아래로 읽히게 한다.
            ResultHeader(recommendation, summaryLabels, textInset(sides))

            // 추천에 덧붙는 안내 배너(퍼터 전용 / 예산).
            recommendation.note?.let { note ->
                InfoBanner(
                    text = note,
                    title = if (recommendation.isPutter) "퍼터 전용 그립 안내" else "예산 안내",
                    tone = if (recommendation.isPutter) BannerTone.Info else BannerTone.Warning,
                    modifier = Modifier.appearAnimation(1, key = "gripNote"),
                )
            }

            // The first element is always treated as the hero, and the rest are reached with
            // drop(1).
            val picks = recommendation.picks
            // With no picks only the empty-state card is shown, but the note banner above still
            // appears if the recommendation carries one.
            if (picks.isEmpty()) {
                GripCard {
                    // Its action reuses onOpenCatalog, the same callback as the bottom bar's
                    // secondary button.
                    EmptyState(
                        title = "추천할 그립이 없어요",
                        message = "답변에 맞는 그립이 가격표에 없어요. 가격표 보기에서 전체 그립을 확인해 주세요.",
                        actionText = "가격표 보기",
                        onAction = onOpenCatalog,
                        icon3d = FlexImages.flatSearch,
                    )
                }
            } else if (twoPane) {
                // 넓은 화면에서는 1순위와 나머지 추천을 나란히 놓는다.
                Row(horizontalArrangement = Arrangement.spacedBy(FlexV3.cardGap)) {
                    // Weights of 1.1 and 1 give the hero about 52% of the row width after the gap;
                    // twoPane already requires more than one pick, so drop(1) is never empty here.
                    HeroPickCard(
                        picks.first(),
                        Modifier
                            .weight(1.1f)
                            .appearAnimation(2, key = picks.first().grip.id),
                    )
                    // Tapping a row stores that pick's rank, which opens the detail sheet rendered
                    // after the Scaffold.
                    OtherPicksCard(
                        picks.drop(1),
                        onOpen = { p -> detailRank = p.rank },
                        modifier = Modifier
                            .weight(1f)
                            .appearAnimation(3, key = "gripOthers"),
                    )
                }
            } else {
                // In the narrow layout the cards stack vertically, and the hero's animation key is
                // the grip id, so it is tied to the specific pick.
                HeroPickCard(
                    picks.first(),
                    Modifier.appearAnimation(2, key = picks.first().grip.id),
                )
                // This guard is needed because the single-column branch is also taken when there
                // is only one pick; without it, drop(1) would leave a titled group card with no
                // rows.
                if (picks.size > 1) {
                    OtherPicksCard(
                        picks.drop(1),
                        onOpen = { p -> detailRank = p.rank },
                        modifier = Modifier.appearAnimation(3, key = "gripOthers"),
                    )
                }
            }

            // 추천 근거가 된 매장 문서의 출처 안내.
            Text(
                text = SOURCE_NOTE,
                style = MaterialTheme.typography.bodySmall,
                color = FlexColors.grey500,
                modifier = Modifier
                    .padding(horizontal = textInset(sides), vertical = 6.dp)
                    .appearAnimation(4, key = "gripSource"),
            )
        }
    }

    // Rendered outside the Scaffold so the sheet is not part of the scrolling content; if no pick
    // carries the stored rank, nothing is shown and detailRank keeps its value. Dismissing resets
    // it to null.
    detailRank?.let { rank ->
        recommendation.picks.firstOrNull { it.rank == rank }?.let { pick ->
            GripDetailSheet(grip = pick.grip, onDismiss = { detailRank = null }, pick = pick)
        }
    }
}

/**
 * 결과 화면 헤더 — 큰 제목과, 추천에 쓰인 답변 요약 칩(답변이 있을 때만).
 */
@Composable
private fun ResultHeader(
    recommendation: GripRecommendation,
    summary: List<String>,
    inset: Dp,
) {
    // Animation index 0 makes the header the first section to appear.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp)
            .appearAnimation(0, key = "gripResultHeader"),
    ) {
        // The headline switches on isPutter, and the empty trailing block passes no extra content.
        FlexPageTitle(
            if (recommendation.isPutter) "퍼터 그립은\n이 제품을 추천해요" else "이 손님께는\n이 그립을 추천해요",
            horizontalPadding = inset,
        ) {}
        // The chips are added only when there are answer labels, so an empty list leaves just the
        // title.
        if (summary.isNotEmpty()) {
            AnswerSummaryChips(
                summary,
                modifier = Modifier.padding(horizontal = inset),
            )
        }
    }
}

/**
 * 1순위(히어로) 추천 카드. 순위 배지와 예산 초과/퍼터 전용 배지, 모델명과 가격,
 * 이유 체크리스트 → 주의(있을 때) → 치트키 글/쉬운 설명 순으로 쌓는다.
 */
@Composable
private fun HeroPickCard(pick: RankedGrip, modifier: Modifier = Modifier) {
    val grip = pick.grip
    GripCard(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted Spacer pushes any status badge to the card's right edge, opposite the
            // large rank badge.
            RankBadge(pick.rank, large = true)
            Spacer(Modifier.weight(1f))
            // Over budget takes precedence: a putter grip that is over budget shows only the "예산
            // 초과" badge, never both.
            if (pick.overBudget) {
                FlexBadge(text = "예산 초과", tone = BannerTone.Warning)
            } else if (grip.isPutterGrip) {
                FlexBadge(text = "퍼터 전용", tone = BannerTone.Info)
            }
        }
        Spacer(Modifier.height(16.dp))
        // Merging descendants makes accessibility services read the name and price as one node.
        Column(modifier = Modifier.semantics(mergeDescendants = true) {}) {
            // 모델명이 곧 화면의 주인공 — 히어로답게 headlineMedium 한 단계 크게.
            GripName(grip, titleStyle = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(4.dp))
            // 고정폭 숫자로 카운트업 중에 글자 폭이 흔들리지 않게 한다.
            CountUpText(
                value = grip.price,
                format = KoreanFormat::won,
                style = MaterialTheme.typography.displayLarge.withTabularNumbers(),
                color = FlexColors.grey900,
            )
        }
        Spacer(Modifier.height(20.dp))
        // 왜 이 그립인지 — 근거 체크리스트(히어로에서는 애니메이션과 함께).
        ReasonCheckList(pick.reasons, large = true)
        // The spacer sits inside the check, so no gap is left when there are no cautions.
        if (pick.cautions.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            CautionList(pick.cautions)
        }
        Spacer(Modifier.height(20.dp))
        // The hairline separates the reasons and cautions from the descriptive texts below it.
        Hairline()
        Spacer(Modifier.height(18.dp))
        // 치트키 글(매장 문서 그대로) — 치트키에 없는 모델이면 빈 자리를 채우는 안내 문구로
        // 대체해 "비어 있다"고 오해되지 않게 한다.
        LabeledText(
            "이런 손님에게 추천",
            grip.recommendFor ?: NO_CHEAT_SHEET_TEXT,
            muted = grip.recommendFor == null,
        )
        // The explanation is always shown, unlike recommendFor, which can be null and falls back
        // to NO_CHEAT_SHEET_TEXT.
        Spacer(Modifier.height(14.dp))
        // 쉬운 설명은 별도 이너 타일.
        LabeledText(
            "쉽게 설명하면",
            grip.explanation,
            modifier = Modifier
                .fillMaxWidth()
                .background(FlexColors.grey50, FlexShapeTokens.innerTile)
                .padding(16.dp),
        )
        // The source note is optional, and its 12dp spacer is added only when the note exists.
        grip.sourceNote?.let {
            Spacer(Modifier.height(12.dp))
            GripNote(it)
        }
    }
}

/**
 * 2순위 이후 추천을 하나의 그룹 카드로 묶는다.
 */
@Composable
private fun OtherPicksCard(
    picks: List<RankedGrip>,
    onOpen: (RankedGrip) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every remaining pick gets one row inside a single card with a bold group title.
    FlexGroupCard(
        title = "함께 보면 좋은 그립",
        titleStyle = FlexGroupTitleStyle.Bold,
        modifier = modifier,
    ) {
        // Each row's click hands its own pick to onOpen, so the caller gets the exact RankedGrip
        // that was tapped.
        picks.forEach { pick -> OtherPickRow(pick, onClick = { onOpen(pick) }) }
    }
}

/**
 * 2순위 이후 한 줄짜리 행. 순위 배지 + 모델명 + 가격, 보조 줄은 브랜드와 첫 근거 한 줄.
 * 탭하면 [GripDetailSheet] 가 펼쳐진다.
 */
@Composable
private fun OtherPickRow(pick: RankedGrip, onClick: () -> Unit) {
    val grip = pick.grip
    // Takes only the headline part of the first reason after GripReasonText.split, and is null
    // when the pick has no reasons.
    val firstReason = pick.reasons.firstOrNull()?.let(GripReasonText::split)?.headline
    // The brand is included only when hasModelName is true. For example, brand "A" with headline
    // "B" gives "A · B", a single present value gives that value alone, and neither gives an empty
    // string, which hides the subtitle line.
    val summary = listOfNotNull(grip.brand.takeIf { grip.hasModelName }, firstReason)
        .joinToString(" · ")
    // The whole row is one click target with a 0.98 press scale and a 76dp minimum height;
    // onClickLabel describes the tap action for accessibility.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .flexClickable(
                onClick = onClick,
                pressedScale = 0.98f,
                shape = FlexShapeTokens.rowPress,
                onClickLabel = "자세히 보기",
            )
            .heightIn(min = 76.dp)
            .padding(horizontal = FlexV3.cardPadding, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes whatever width the price and chevron leave, so a long title or
        // summary is cut off with an ellipsis rather than pushing the price out of view.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RankBadge(pick.rank)
                // Same badge precedence as the hero card; the 6dp spacer is added only together
                // with a badge, so a row without a badge has no stray gap.
                if (pick.overBudget) {
                    Spacer(Modifier.width(6.dp))
                    FlexBadge(text = "예산 초과", tone = BannerTone.Warning)
                } else if (grip.isPutterGrip) {
                    Spacer(Modifier.width(6.dp))
                    FlexBadge(text = "퍼터 전용", tone = BannerTone.Info)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = grip.title,
                style = MaterialTheme.typography.titleMedium,
                color = FlexColors.grey900,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // isNotBlank also hides the line when joinToString produced an empty string.
            if (summary.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = summary,
                    style = MaterialTheme.typography.bodyMedium,
                    color = FlexColors.grey600,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Unlike the hero's count-up, the price here is formatted once and kept to a single line
        // with tabular digits.
        Text(
            text = KoreanFormat.won(grip.price),
            style = MaterialTheme.typography.titleMedium.withTabularNumbers(),
            color = FlexColors.grey900,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        Spacer(Modifier.width(4.dp))
        // The chevron is decorative, so it has no content description; the row's click label
        // carries the meaning.
        Icon(
            imageVector = FlexIcons.chevronRight,
            contentDescription = null,
            tint = FlexColors.grey400,
            modifier = Modifier.size(18.dp),
        )
    }
}
