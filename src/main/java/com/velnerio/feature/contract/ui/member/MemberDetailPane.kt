/*
 * Shows one member's detail screen. A view model built from the member key, the anchor contract id
 * and the repository in `deps` supplies the state. While that state is loading, placeholder cards
 * appear. If loading finishes with no member, an empty state appears. Otherwise a lazy list shows
 * a profile card, a stats strip and the contract history, and a bottom button starts a
 * re-registration scan. The list's scroll state also drives the collapsing top-bar title. When the
 * state reports the member as vanished, the pane calls `onVanished` once.
 */
package com.velnerio.feature.contract.ui.member

import com.velnerio.core.common.NormRect
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.scan.CroppedRegionImage
import com.velnerio.core.ui.components.AmountText
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.FlexBottomActionBar
import com.velnerio.core.ui.components.FlexCard
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.Hairline
import com.velnerio.core.ui.components.SkeletonBlock
import com.velnerio.core.ui.components.appearAnimation
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.components.rememberCollapsingTitleState
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.contract.ContractDeps
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.domain.ContractRowText
import com.velnerio.feature.contract.domain.Member
import com.velnerio.feature.contract.domain.MemberGrouping
import com.velnerio.feature.contract.domain.PhoneInput
import com.velnerio.feature.contract.ui.common.CenteredScrollBox
import com.velnerio.feature.contract.ui.common.ContactIntents
import com.velnerio.feature.contract.ui.common.MemberAvatar
import com.velnerio.feature.contract.ui.common.StatsStrip
import com.velnerio.feature.contract.ui.common.StatsStripCell
import com.velnerio.feature.contract.ui.common.StatsStripDivider
import com.velnerio.feature.contract.ui.common.StatsStripText
import com.velnerio.feature.contract.ui.common.StatsStripValue
import com.velnerio.feature.contract.ui.common.listDate
import com.velnerio.feature.contract.ui.common.shortDate

/**
 * Both `clip` and `border` in ScanThumbnail use this shape, so the grey fill and the outline
 * follow the same 12dp corners.
 */
private val ThumbnailShape = RoundedCornerShape(12.dp)

/** 회원 상세 — 회원 카드(아바타·이름·연락처·전화/문자) · 3열 통계 스트립 · 계약 내역 행 + 하단 "재등록 계약서 추가" 버튼. 회원이 사라지면 [onVanished]를 부른다.
 *  [onBack]이 null이면 빈 상태의 "목록으로" 버튼도 숨긴다. */
@Composable
internal fun MemberDetailPane(
    deps: ContractDeps,
    memberKey: String,
    anchorContractId: Long,
    onBack: (() -> Unit)?,
    onOpenContract: (Long) -> Unit,
    onScanForMember: (Long) -> Unit,
    onVanished: () -> Unit,
    onMessage: (String) -> Unit,
) {
    // The key includes both the member key and the anchor contract id, so each pair gets its own
    // view model instance. Another anchor for the same member does not reuse stale state. The
    // factory runs only when no instance exists yet for that key.
    val viewModel: MemberDetailViewModel = viewModel(
        key = "contract.member.$memberKey.$anchorContractId",
        factory = viewModelFactory { initializer { MemberDetailViewModel(memberKey, anchorContractId, deps.repository) } },
    )
    // `collectAsStateWithLifecycle` collects the state only while the lifecycle is at least
    // STARTED and keeps the last value otherwise.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The effect below restarts only when `vanished` changes. Wrapping the callback here makes it
    // call the caller's latest lambda, not the one captured at first composition.
    val currentOnVanished by rememberUpdatedState(onVanished)
    // Keyed on the flag, so the callback fires once per transition to true. Later recompositions
    // while it stays true do not call it again.
    LaunchedEffect(state.vanished) {
        if (state.vanished) currentOnVanished()
    }

    // One list state is shared by the LazyColumn and the collapse tracker. The top bar's title
    // visibility and divider follow the list's scroll position.
    val listState = rememberLazyListState()
    val collapse = rememberCollapsingTitleState(listState)
    // A local copy lets `member` smart-cast to non-null inside the bottom-bar and list lambdas,
    // which read `member.latest` and `member.contracts`.
    val member = state.member
    val gutter = FlexV3.screenGutter
    // Scaffold padding is direction-aware, so start and end insets are resolved with the current
    // layout direction before the gutter is added.
    val direction = LocalLayoutDirection.current
    Scaffold(
        topBar = {
            // 스크롤로 접혔거나 회원이 없으면 작은 인라인 제목을 보인다.
            FlexTopBar(
                title = member?.name?.takeIf { it.isNotBlank() } ?: "회원 정보",
                containerColor = FlexColors.grey100,
                onBack = onBack,
                titleVisible = collapse.isCollapsed || member == null,
                showDivider = collapse.isScrolled,
            )
        },
        bottomBar = {
            if (member != null) {
                // The bar is added only when a member exists. The scan callback receives the id of
                // `member.latest`, not the anchor id the pane was opened with.
                FlexBottomActionBar(containerColor = FlexColors.grey100) {
                    FlexPrimaryButton(
                        text = "재등록 계약서 추가",
                        onClick = { onScanForMember(member.latest.id) },
                        modifier = Modifier.weight(1f),
                        icon = Icons.Rounded.Add,
                    )
                }
            }
        },
        containerColor = FlexColors.grey100,
        contentWindowInsets = FlexWindowInsets.systemBars,
    ) { padding ->
        when {
            // Loading is checked first, so the empty state appears only after loading ends and
            // `member` is still null.
            state.loading -> MemberSkeleton(Modifier.padding(padding))
            member == null -> CenteredScrollBox(Modifier.padding(padding)) {
                EmptyState(
                    title = "회원 정보를 찾을 수 없어요",
                    message = "계약서가 삭제되었거나 이름·연락처가 바뀌었어요.",
                    icon3d = FlexImages.flatSearch,
                    actionText = onBack?.let { "목록으로" },
                    onAction = onBack,
                )
            }

            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().contentMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(
                    start = padding.calculateStartPadding(direction) + gutter,
                    end = gutter + padding.calculateEndPadding(direction),
                    top = padding.calculateTopPadding() + 4.dp,
                    bottom = padding.calculateBottomPadding() + 24.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
            ) {
                // Each list inset is the Scaffold inset plus a margin. The sides add the screen
                // gutter, the top adds 4dp and the bottom adds 24dp, so the last card clears the
                // bottom action bar. Stable item keys keep each card's animation state tied to its
                // section.
                item(key = "profile", contentType = "profile") {
                    ProfileCard(member, onMessage, Modifier.appearAnimation(0, "profile"))
                }
                item(key = "stats", contentType = "stats") {
                    StatsCard(member, Modifier.appearAnimation(1, "stats"))
                }
                // The count shown beside the title comes from `member.contractCount`, not from the
                // size of `member.contracts`.
                item(key = "contracts", contentType = "contracts") {
                    // "계약 내역" 카드 제목 옆에 총 계약 건수를 둔다.
                    FlexGroupCard(
                        modifier = Modifier.appearAnimation(2, "contracts"),
                        title = "계약 내역",
                        titleTrailing = {
                            Text(
                                "${member.contractCount}건",
                                modifier = Modifier.padding(end = 12.dp),
                                style = MaterialTheme.typography.labelLarge.withTabularNumbers(),
                                color = FlexColors.grey500,
                            )
                        },
                    ) {
                        // A hairline is drawn before every row except the first, so it only
                        // separates rows. Only the first row can carry the "최근" badge, and only
                        // when the member has two or more contracts. For example, a member with
                        // one contract shows no badge.
                        member.contracts.forEachIndexed { index, record ->
                            if (index > 0) {
                                Hairline(startInset = 20.dp, endInset = 20.dp)
                            }
                            ContractRow(
                                record = record,
                                memberName = member.name,
                                isLatest = index == 0 && member.contractCount > 1,
                                onClick = { onOpenContract(record.id) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the avatar, name and formatted phone, an optional re-registration badge, and call and text
 * buttons. Both buttons use the same phone value. When `ContactIntents` reports that no app could
 * be opened, the failure goes to `onMessage` as a user-facing message.
 */
@Composable
private fun ProfileCard(member: Member, onMessage: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val phone = member.phone
    FlexCard(modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar seed falls back to the phone when the name is blank, so nameless members
            // still get a seed.
            MemberAvatar(
                initial = member.initial,
                seed = member.name.ifBlank { member.phone },
                size = 56.dp,
            )
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    member.name.ifBlank { "이름 없음" },
                    style = MaterialTheme.typography.headlineMedium,
                    color = FlexColors.grey900,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                // If the formatted phone comes back blank, a "no contact" label is shown instead.
                Text(
                    PhoneInput.display(phone).ifBlank { "연락처 없음" },
                    style = MaterialTheme.typography.bodyLarge.withTabularNumbers(),
                    color = FlexColors.grey600,
                )
            }
        }
        if (member.contractCount > 1) {
            // 계약이 2건 이상이면 재등록 회원으로 표시한다.
            Spacer(Modifier.height(14.dp))
            FlexBadge(text = "재등록 회원", tone = BannerTone.Success)
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A blank phone disables both pill buttons, so the dial and SMS helpers are only
            // reached with a non-blank number.
            val hasPhone = phone.isNotBlank()
            FlexPillButton(
                text = "전화",
                onClick = {
                    if (!ContactIntents.dial(context, phone)) onMessage("전화 앱을 열 수 없어요.")
                },
                style = FlexPillStyle.Blue,
                enabled = hasPhone,
                icon = Icons.Rounded.Call,
            )
            FlexPillButton(
                text = "문자",
                onClick = {
                    if (!ContactIntents.sms(context, phone)) onMessage("문자 앱을 열 수 없어요.")
                },
                enabled = hasPhone,
                icon = Icons.Rounded.Sms,
            )
        }
    }
}

/**
 * Three cells share the width by weight, 0.8 : 1.5 : 1.1 out of 3.4. The cumulative amount gets
 * about 44%, the widest share. The contract count is widened to `Long` so it goes through the same
 * `StatsStripValue` formatter path as `totalAmount`.
 */
@Composable
private fun StatsCard(member: Member, modifier: Modifier = Modifier) {
    StatsStrip(modifier) {
        StatsStripCell(label = "계약", weight = 0.8f) {
            StatsStripValue(member.contractCount.toLong()) { "${KoreanFormat.number(it)}건" }
        }
        StatsStripDivider()
        StatsStripCell(label = "누적 금액", weight = 1.5f) {
            StatsStripValue(member.totalAmount) { KoreanFormat.number(it) }
        }
        StatsStripDivider()
        StatsStripCell(label = "첫 계약일", weight = 1.1f) {
            // The first contract date is shown as text through `shortDate`, not as an animated
            // number.
            StatsStripText(shortDate(member.firstDate))
        }
    }
}

/** 계약 행: 스캔 썸네일(있을 때) — 날짜(tabular titleMedium) + ("최근" 뱃지) / 계약서 이름(회원 이름과 다를 때만) / 요약(bodyMedium grey600) — 금액(titleMedium) + chevronRight(FlexIcons). */
@Composable
private fun ContractRow(
    record: ContractRecord,
    memberName: String?,
    isLatest: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 계약서 이름은 비어 있지 않고 회원 이름과 다를 때만 보인다.
    val contractName = record.name.trim().takeIf {
        // The name is trimmed first, so a whitespace-only name yields null and no name line is
        // drawn. Both sides go through `MemberGrouping.normalizedName` before comparing. A null
        // member name is compared as an empty string.
        it.isNotEmpty() && MemberGrouping.normalizedName(it) != MemberGrouping.normalizedName(memberName.orEmpty())
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .flexClickable(onClick = onClick, shape = FlexShapeTokens.rowPress, pressedScale = 0.98f)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 스캔 이미지가 있으면 썸네일을 앞에 둔다.
        val imagePath = record.imagePath
        // A null or blank path skips both the thumbnail and its 14dp spacer, so the text column
        // starts at the row padding.
        if (!imagePath.isNullOrBlank()) {
            ScanThumbnail(imagePath)
            Spacer(Modifier.width(14.dp))
        }
        Column(Modifier.weight(1f)) {
            // 계약일과 요일을 titleMedium tabular로 보인다.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // `weight(1f, fill = false)` lets the date shrink and ellipsize only when space
                // runs out. Otherwise it keeps its natural width, so the badge sits right after it
                // instead of being pushed to the row's end. A missing contract date shows a
                // placeholder label instead.
                Text(
                    record.contractDate?.let { "${listDate(it)} (${KoreanFormat.dayOfWeek(it.dayOfWeek)})" } ?: "계약일 미입력",
                    style = MaterialTheme.typography.titleMedium.withTabularNumbers(),
                    color = FlexColors.grey900,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (isLatest) {
                    Spacer(Modifier.width(6.dp))
                    FlexBadge(text = "최근", tone = BannerTone.Info)
                }
            }
            // 계약서 이름은 "계약서 이름:" 라벨을 붙여 보조 정보(회색)로 보인다.
            contractName?.let {
                Text(
                    "계약서 이름: $it",
                    style = MaterialTheme.typography.bodySmall,
                    color = FlexColors.grey500,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // When `ContractRowText.subtitle` returns null, neither the spacer nor the summary
            // line is added, and the row stays two lines or fewer.
            ContractRowText.subtitle(record)?.let {
                Spacer(Modifier.height(2.dp))
                Text(
                    it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = FlexColors.grey600,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // A fixed 12dp gap separates the weighted text column from the amount. The amount and
        // chevron keep their natural widths, and the column absorbs what is left.
        AmountText(
            record.amount,
            style = MaterialTheme.typography.titleMedium,
            color = FlexColors.grey900,
            placeholder = "금액 없음",
        )
        Spacer(Modifier.width(4.dp))
        Icon(
            FlexIcons.chevronRight,
            contentDescription = null,
            tint = FlexColors.grey400,
            modifier = Modifier.size(18.dp),
        )
    }
}

/**
 * Modifier order matters here. `clip` comes before `background`, so the grey fill is rounded. The
 * border is then drawn on the 44×58dp frame, and the 4dp padding leaves a 36×50dp area for the
 * image. `NormRect.FULL` is passed as the region to draw.
 */
@Composable
private fun ScanThumbnail(path: String) {
    // 44×58 고정 틀 안에 스캔 이미지를 잘라 보인다.
    Box(
        modifier = Modifier
            .size(44.dp, 58.dp)
            .clip(ThumbnailShape)
            .background(FlexColors.grey100)
            .border(1.dp, FlexColors.grey200, ThumbnailShape)
            .padding(4.dp),
        contentAlignment = Alignment.Center,
    ) {
        CroppedRegionImage(
            path,
            NormRect.FULL,
            Modifier.fillMaxSize(),
            null,
            50.dp,
            50.dp,
            shape = RoundedCornerShape(8.dp),
            containerColor = FlexColors.grey100,
        )
    }
}

/**
 * Fills the content area while `state.loading` is true. It uses the same gutter and card gap as
 * the loaded list, so the layout spacing matches when real content replaces it.
 */
@Composable
private fun MemberSkeleton(modifier: Modifier = Modifier) {
    // 로딩 중 회원 카드 1개와 계약 카드 3개 자리를 채운다.
    val gutter = FlexV3.screenGutter
    Column(
        modifier.fillMaxSize().padding(horizontal = gutter, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
    ) {
        FlexCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(24.dp)) {
            SkeletonBlock(height = 40.dp, width = 96.dp)
        }
        // The number of placeholder cards is fixed at three, whatever the member's actual contract
        // count.
        repeat(3) {
            FlexCard(Modifier.fillMaxWidth()) {
                SkeletonBlock(height = 24.dp, width = 120.dp)
                Spacer(Modifier.height(10.dp))
                SkeletonBlock(height = 14.dp)
            }
        }
    }
}
