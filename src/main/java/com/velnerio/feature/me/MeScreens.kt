/*
 * Compose screens for a lesson member: the "me" tab, the contract history page, and home-screen
 * cards for the next lesson, the assigned pro and the latest lesson note. Each screen collects a
 * view model's or repository's state flow with collectAsStateWithLifecycle, refreshes on every
 * ON_RESUME, and turns state fields into text through MeLogic. The three home cards share one
 * MemberHomeRepository. Each card collects the same state and calls refresh and onServerChange on
 * its own, so a home screen showing all three sends one refresh per card on resume. Every state
 * switch checks loading, then failure, then noProfile, before it draws content.
 */
package com.velnerio.feature.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexFailureView
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexInlineFailure
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPage
import com.velnerio.core.ui.components.FlexPageState
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexRowIconStyle
import com.velnerio.core.ui.components.FlexSkeletonCard
import com.velnerio.core.ui.components.FlexTabPage
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.navigation.AppRoutes
import com.velnerio.core.ui.navigation.OnServerRefresh
import com.velnerio.core.ui.navigation.OnTabReselect
import com.velnerio.core.ui.navigation.OpenTab
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3

/** 내 정보 탭 본체. 프로필(이름+회원 등급) + 휴대폰 표시. */
@Composable
fun MeTabScreen(
    viewModel: MeTabViewModel,
    onOpenContracts: () -> Unit,
    onOpenAccount: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED, so state emitted in the background
    // is picked up when the screen returns.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scroll = rememberScrollState()
    // Reselecting the tab animates this scroll state back to the top. The same state drives the
    // Column's verticalScroll below, which is what links the two.
    OnTabReselect { scroll.animateScrollTo(0) }
    // Runs on first display and on every return to the screen, for example coming back from the
    // contracts or account screen, so member data is reloaded each time.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refresh() }

    // The content lambda runs inside FlexPageState, which receives the loading and failure flags
    // and a retry that calls the same refresh used on resume.
    FlexTabPage(title = "내 정보", snackbarHostState = snackbar, modifier = modifier) { pad ->
        FlexPageState(
            loading = state.loading,
            failure = state.failure,
            onRetry = { viewModel.retry() },
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(horizontal = FlexV3.screenGutter),
        ) {
            // Width is capped at 720dp so the page stays readable on tablets, and the column
            // scrolls vertically with the remembered scroll state.
            Column(
                modifier = Modifier.fillMaxSize().contentMaxWidth(720.dp).verticalScroll(scroll)
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
            ) {
                // Copied to a local value so the null check below can smart-cast it. A property
                // read from another class's state cannot be smart-cast.
                val member = state.member
                // There are three outcomes: a member card, a no-profile warning, or nothing in
                // this slot when member is null and noProfile is false.
                if (member != null) {
                    FlexGroupCard(contentPadding = PaddingValues(vertical = 6.dp)) {
                        // The subtitle joins the level label with the membership text. If
                        // levelLabel returns "X", it reads "X · 레슨 회원". If it returns null, only
                        // "레슨 회원" is shown. A blank name falls back to "이름 없음".
                        FlexMenuRow(
                            title = member.name.ifBlank { "이름 없음" },
                            onClick = null,
                            subtitle = MeLogic.levelLabel(member.level)?.let { "$it · 레슨 회원" } ?: "레슨 회원",
                            icon3d = FlexImages.flatMember,
                            iconStyle = FlexRowIconStyle.Plain,
                        )
                        FlexMenuRow(title = "휴대폰 번호", onClick = null, trailingText = MeLogic.phoneText(member.phone))
                        FlexMenuRow(
                            title = "담당 프로",
                            onClick = null,
                            trailingText = member.mainPro?.name?.let { "$it 프로" } ?: "아직 없어요",
                        )
                    }
                    // The banner is shown only when no main pro is assigned, matching the "아직 없어요"
                    // value in the row above.
                    if (member.mainPro == null) {
                        InfoBanner("담당 프로님이 정해지면 예약하고 대화할 수 있어요.", tone = BannerTone.Info)
                    }
                } else if (state.noProfile) {
                    // Both messages use the Warning tone. reviewPending only decides whether the
                    // text says the record is being checked or has not been linked yet.
                    InfoBanner(
                        if (state.reviewPending) "가게에서 회원 기록을 확인하고 있어요. 확인되면 바로 쓸 수 있어요."
                        else "아직 회원 기록이 연결되지 않았어요. 가게에 말씀해 주세요.",
                        tone = BannerTone.Warning,
                    )
                }

                // 거래 내역과 계정 메뉴. 계정 메뉴는 onOpenAccount가 있을 때만 보인다.
                FlexGroupCard(contentPadding = PaddingValues(vertical = 6.dp)) {
                    // The contract history row is always shown, whatever the profile state.
                    FlexMenuRow(
                        title = "내 거래 내역", subtitle = "계약한 날짜와 금액을 볼 수 있어요",
                        icon3d = FlexImages.flatReceipt, showChevron = true, onClick = onOpenContracts,
                    )
                    // When the caller passes null for onOpenAccount, the account row is not
                    // composed at all.
                    if (onOpenAccount != null) {
                        FlexMenuRow(
                            title = "내 계정", subtitle = "로그아웃, 직원·프로로 쓰기 신청",
                            icon3d = FlexImages.flatPrivacy, showChevron = true, onClick = onOpenAccount,
                        )
                    }
                }

                // When ai is null, the whole usage card is left out.
                state.ai?.let { ai ->
                    // AI 사용량 읽기 전용. 사용할 수 없으면 사유 한 줄 + 사용량.
                    FlexGroupCard(contentPadding = PaddingValues(vertical = 6.dp)) {
                        // The alert subtitle appears only when AI is unavailable. When it is
                        // available, the subtitle is null and the row shows just the usage value
                        // built from todayKrw and dailyLimitKrw.
                        val alert = if (ai.available) null else MeLogic.aiReasonText(ai.reason)
                        FlexMenuRow(
                            title = "AI 비서 사용량",
                            onClick = null,
                            subtitle = alert,
                            icon3d = FlexImages.flatAi,
                            trailingText = MeLogic.aiUsageText(ai.todayKrw, ai.dailyLimitKrw),
                        )
                    }
                }
            }
        }
    }
}

/** 내 계약 내역. 사진이 있는 행을 누르면 그 사진 id로 onOpenPhoto를 부른다. */
@Composable
fun MyContractsScreen(
    viewModel: MyContractsViewModel,
    onBack: () -> Unit,
    onOpenPhoto: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }

    FlexPage(title = "내 거래 내역", onBack = onBack, snackbarHostState = snackbar, modifier = modifier) {
        // Branch order matters. While loading, the skeleton wins even if a failure is present, and
        // an empty list is only reached once loading, failure and noProfile are all false.
        when {
            state.loading -> FlexSkeletonCard(rows = 3, showTitle = false)
            state.failure != null -> FlexFailureView(
                failure = state.failure!!,
                onRetry = { viewModel.load() },
            )
            // A missing profile shows this message instead of the generic empty-list text, even
            // though items would also be empty.
            state.noProfile -> EmptyState(
                title = "아직 볼 수 없어요",
                message = "아직 회원 기록이 연결되지 않았어요. 가게에 말씀해 주세요.",
                icon3d = FlexImages.flatReceipt,
            )
            state.items.isEmpty() -> EmptyState(
                title = "아직 거래 내역이 없어요",
                message = "계약하면 날짜와 금액이 여기에 보여요.",
                icon3d = FlexImages.flatReceipt,
            )
            else -> FlexGroupCard(contentPadding = PaddingValues(vertical = 4.dp)) {
                // Each contract becomes one row with date, payment methods and amount. A row with
                // a photoId gets a chevron and a click that passes that id to onOpenPhoto. With a
                // null photoId, onClick is null and no chevron is shown.
                state.items.forEach { c ->
                    FlexMenuRow(
                        title = MeLogic.contractDateText(c),
                        subtitle = MeLogic.methodsText(c),
                        trailingText = MeLogic.amountText(c.amount),
                        showChevron = c.photoId != null,
                        onClick = c.photoId?.let { id -> { onOpenPhoto(id) } },
                    )
                }
            }
        }
    }
}

/**
 * 홈 다음 레슨 카드. 다음 예약의 시각/프로/시간을 보여 준다.
 * 예약이 없으면 안내를 보이고, 담당 프로가 있으면 예약 버튼도 보인다.
 */
@Composable
fun NextLessonCard(repo: MemberHomeRepository, onOpen: (Any) -> Unit) {
    val state by repo.state.collectAsStateWithLifecycle()
    // Each home card refreshes the shared repository on resume by itself, so three cards on one
    // screen produce three refresh calls.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { repo.refresh() }
    // Server-change events are forwarded unchanged to the repository, which decides whether they
    // affect member home data.
    OnServerRefresh { repo.onServerChange(it) }

    FlexGroupCard(
        title = "다음 레슨",
        contentPadding = PaddingValues(vertical = 4.dp),
    ) {
        when {
            state.loading -> FlexSkeletonCard(rows = 1, showTitle = false)
            state.failure != null -> FlexInlineFailure(state.failure!!, { repo.refresh() })
            state.noProfile -> Note("아직 회원 기록이 연결되지 않았어요. 가게에 말씀해 주세요.")
            else -> {
                // With no upcoming booking, the note text and the booking button both depend on
                // hasPro.
                val next = state.home.nextBooking
                if (next == null) {
                    Note(
                        if (state.hasPro) "예정된 레슨이 없어요."
                        else "담당 프로님이 정해지면 예약하고 대화할 수 있어요.",
                    )
                    if (state.hasPro) {
                        Row(
                            modifier = Modifier.padding(horizontal = FlexV3.cardPadding).padding(bottom = 10.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // This opens the booking tab through OpenTab rather than a specific
                            // route, because there is no booking id to open yet.
                            FlexPillButton(
                                text = "예약하기",
                                onClick = { onOpen(OpenTab("booking")) },
                                style = FlexPillStyle.Solid,
                            )
                        }
                    }
                } else {
                    // The subtitle combines the pro name and duration, for example "Kim 프로 · 50분".
                    // Tapping opens the LessonBooking route for this booking's id.
                    FlexMenuRow(
                        title = MeLogic.nextLessonLine(next),
                        subtitle = "${next.proName} 프로 · ${next.minutes}분",
                        showChevron = true,
                        onClick = { onOpen(AppRoutes.LessonBooking(next.id)) },
                    )
                    // The pending count appears only when it is above one. A count of 1 shows
                    // nothing, and 3 shows "수락을 기다리는 신청이 3개 있어요."
                    if (state.home.pendingBookings > 1) {
                        Text(
                            "수락을 기다리는 신청이 ${state.home.pendingBookings}개 있어요.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = FlexColors.grey600,
                            modifier = Modifier.padding(horizontal = FlexV3.cardPadding).padding(bottom = 10.dp),
                        )
                    }
                }
            }
        }
    }
}

/** 홈 내 프로 카드(이름 + 안 읽은 수 + 대화/예약 버튼). 담당 프로가 없으면 안내만 보인다. */
@Composable
fun MyProCard(repo: MemberHomeRepository, onOpen: (Any) -> Unit) {
    val state by repo.state.collectAsStateWithLifecycle()
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { repo.refresh() }
    OnServerRefresh { repo.onServerChange(it) }

    FlexGroupCard(
        title = "내 프로",
        contentPadding = PaddingValues(vertical = 4.dp),
    ) {
        when {
            state.loading -> FlexSkeletonCard(rows = 1, showTitle = false)
            state.failure != null -> FlexInlineFailure(state.failure!!, { repo.refresh() })
            state.noProfile -> Note("아직 회원 기록이 연결되지 않았어요. 가게에 말씀해 주세요.")
            // hasPro is checked before mainPro is read, so a member without a pro sees the
            // guidance note instead of an empty name row.
            !state.hasPro -> Note("담당 프로님이 정해지면 예약하고 대화할 수 있어요.")
            else -> {
                // mainPro is still read as nullable. If it is null here, orEmpty makes the title "
                // 프로".
                val pro = state.home.member?.mainPro
                // chatUnread that is null or 0 gives a null subtitle. A value of 5 gives "안 읽은 메시지
                // 5개".
                FlexMenuRow(
                    title = (pro?.name.orEmpty()) + " 프로",
                    onClick = null,
                    subtitle = state.home.chatUnread?.takeIf { it > 0 }?.let { "안 읽은 메시지 ${it}개" },
                    icon3d = FlexImages.flatMember,
                    iconStyle = FlexRowIconStyle.Plain,
                )
                Row(
                    modifier = Modifier.padding(horizontal = FlexV3.cardPadding).padding(bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // roomId is read when the button is tapped, not during composition. When it is
                    // present, the app goes straight to that chat room. Otherwise it falls back to
                    // the chat tab.
                    FlexPillButton(
                        text = "대화하기",
                        onClick = {
                            val room = state.home.roomId
                            onOpen(if (room != null) AppRoutes.ChatRoom(room) else OpenTab("chat"))
                        },
                        style = FlexPillStyle.Solid,
                    )
                    // Same booking-tab target as in NextLessonCard, styled Blue so it stands apart
                    // from the Solid chat button.
                    FlexPillButton(
                        text = "예약하기",
                        onClick = { onOpen(OpenTab("booking")) },
                        style = FlexPillStyle.Blue,
                    )
                }
            }
        }
    }
}

/** 홈 최근 레슨 기록 카드. 기록이 없으면 안내 한 줄을 보인다. */
@Composable
fun LatestNoteCard(repo: MemberHomeRepository, onOpen: (Any) -> Unit) {
    val state by repo.state.collectAsStateWithLifecycle()
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { repo.refresh() }
    OnServerRefresh { repo.onServerChange(it) }

    FlexGroupCard(
        title = "최근 레슨 기록",
        contentPadding = PaddingValues(vertical = 4.dp),
    ) {
        when {
            state.loading -> FlexSkeletonCard(rows = 1, showTitle = false)
            state.failure != null -> FlexInlineFailure(state.failure!!, { repo.refresh() })
            state.noProfile -> Note("아직 회원 기록이 연결되지 않았어요. 가게에 말씀해 주세요.")
            else -> {
                val note = state.home.latestNote
                // A null latestNote shows a one-line note instead of a row.
                if (note == null) {
                    Note("아직 레슨 기록이 없어요.")
                } else {
                    // The highlight can wrap to three lines. Tapping opens the records tab as a
                    // whole, not this particular note.
                    FlexMenuRow(
                        title = MeLogic.noteTitle(note),
                        subtitle = MeLogic.noteHighlight(note),
                        showChevron = true,
                        subtitleMaxLines = 3,
                        onClick = { onOpen(OpenTab("records")) },
                    )
                }
            }
        }
    }
}

/** 회원 기록이 연결되지 않았을 때 보이는 안내 카드. */
@Composable
fun NoProfileCard() {
    // Shows the same message as the noProfile branches of the home cards, for screens that already
    // know the profile is missing.
    FlexGroupCard(contentPadding = PaddingValues(vertical = 4.dp)) {
        Note("아직 회원 기록이 연결되지 않았어요. 가게에 말씀해 주세요.")
    }
}

/**
 * A shared text line for the cards' guidance messages: full width, bodyLarge in grey600, padded to
 * the card's horizontal gutter with 14dp above and below.
 */
@Composable
internal fun Note(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodyLarge,
        color = FlexColors.grey600,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = FlexV3.cardPadding, vertical = 14.dp),
    )
    Spacer(Modifier.height(0.dp))
}
