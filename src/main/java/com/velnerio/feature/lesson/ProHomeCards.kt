/*
 * The pro's home cards: today's lessons, new requests (accept / decline) and unread chats. All
 * three read one ProHomeRepository and refresh it on resume and on the server signal, like the
 * member cards in feature/me.
 */
package com.velnerio.feature.lesson

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnerio.core.ui.components.EditTextSheet
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexInlineFailure
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexSkeletonCard
import com.velnerio.core.ui.navigation.AppRoutes
import com.velnerio.core.ui.navigation.OnServerRefresh
import com.velnerio.core.ui.navigation.OpenTab

/** 홈 오늘 레슨 카드. */
@Composable
fun TodayLessonsCard(repo: ProHomeRepository, onOpen: (Any) -> Unit) {
    // Lessons are sorted by start time here, whatever order the server sent.
    ProHomeCard(repo, "오늘 레슨") { state ->
        val today = state.home.today.sortedBy { it.startAt }
        if (today.isEmpty()) CardNote("오늘은 레슨이 없어요.")
        today.forEach { b ->
            BookingRow(
                booking = b,
                subtitle = b.memberName.ifBlank { "회원" },
                onClick = { onOpen(AppRoutes.LessonBooking(b.id)) },
                showDate = false,
            )
        }
        // The schedule link is always shown, even when today has no lessons.
        FlexMenuRow(title = "레슨 일정 보기", onClick = { onOpen(OpenTab("lessons")) }, showChevron = true)
    }
}

/** 홈 새 신청 카드. 수락은 바로, 거절은 사유를 물은 뒤 보낸다. */
@Composable
fun PendingRequestsCard(repo: ProHomeRepository, onOpen: (Any) -> Unit) {
    // Holds the id of the request whose decline sheet is open. Saving the id rather than the
    // booking means the sheet is rebuilt from fresh data.
    var declineId by rememberSaveable { mutableStateOf<String?>(null) }
    ProHomeCard(repo, "새 신청") { state ->
        val requests = state.home.pendingRequests
        if (requests.isEmpty()) CardNote("새 신청이 없어요.")
        requests.forEach { b ->
            BookingRow(
                booking = b,
                subtitle = b.memberName.ifBlank { "회원" },
                onClick = { onOpen(AppRoutes.LessonBooking(b.id)) },
                trailing = {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Both buttons on every row are disabled while any request is busy, so
                        // this card sends only one accept or decline at a time.
                        FlexPillButton("거절", { declineId = b.id }, style = FlexPillStyle.Grey, enabled = state.busyId == null)
                        FlexPillButton("수락", { repo.accept(b) }, style = FlexPillStyle.Solid, enabled = state.busyId == null)
                    }
                },
            )
        }
        state.message?.let { CardNote(it) }
        // The sheet looks up the id in the current pending list on every recomposition.
        declineId?.let { id ->
            val target = requests.firstOrNull { it.id == id }
            // If a refresh removed the request, for example because it was answered elsewhere, the
            // id is cleared and no sheet appears.
            if (target == null) {
                declineId = null
            } else {
                EditTextSheet(
                    title = "거절 사유가 있나요?",
                    initialValue = "",
                    onConfirm = { reason ->
                        declineId = null
                        repo.decline(target, reason)
                    },
                    onDismiss = { declineId = null },
                    singleLine = false,
                    placeholder = "예: 그날은 쉬어요 (비워도 돼요)",
                    confirmText = "거절하기",
                )
            }
        }
    }
}

/** 홈 안 읽은 대화 카드. */
@Composable
fun UnreadChatsCard(repo: ProHomeRepository, onOpen: (Any) -> Unit) {
    ProHomeCard(repo, "대화") { state ->
        val unread = state.home.chatUnread
        FlexMenuRow(
            title = if (unread > 0) "안 읽은 메시지 ${unread}개" else "새 메시지가 없어요",
            onClick = { onOpen(OpenTab("chat")) },
            showChevron = true,
        )
    }
}

/**
 * Each card collects the shared repository state and registers its own resume and server hooks.
 * With all three cards on screen, one resume calls repo.refresh three times.
 */
@Composable
private fun ProHomeCard(repo: ProHomeRepository, title: String, content: @Composable (ProHomeState) -> Unit) {
    val state by repo.state.collectAsStateWithLifecycle()
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { repo.refresh() }
    // The server signal's value is passed to onServerChange, unlike the plain refresh used on
    // resume.
    OnServerRefresh { repo.onServerChange(it) }
    FlexGroupCard(title = title, contentPadding = PaddingValues(vertical = 4.dp)) {
        when {
            // While loading, a one-row skeleton stands in for the content. A failure shows an
            // inline retry, and content runs only when neither applies.
            state.loading -> FlexSkeletonCard(rows = 1, showTitle = false)
            state.failure != null -> FlexInlineFailure(state.failure!!, repo::retry)
            else -> content(state)
        }
    }
}
