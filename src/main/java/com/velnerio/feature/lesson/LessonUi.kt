/*
 * Compose building blocks for lesson booking screens: status badges, booking rows, time-slot
 * chips, weekday chips, section headings and card notes. Booking status strings map to badge tones
 * through statusTone, and StatusBadge adds grey colors for cancelled and expired bookings.
 * BookingRow shows StatusBadge unless the caller supplies its own trailing content. Displayed
 * times come from SeoulTime formatters applied to the booking or slot start and end. The slot and
 * day chips derive their colors and spoken labels from the same flags, so what is seen and what is
 * announced match; none of these composables holds state, and callers supply data, selection and
 * click handlers.
 */
package com.velnerio.feature.lesson

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.time.SeoulTime

import kotlinx.datetime.LocalDate

/**
 * 예약 상태 문자열을 배지 톤으로 매핑한다. 알 수 없는 상태는 [BannerTone.Error].
 */
fun statusTone(status: String): BannerTone = when (status) {
    "requested" -> BannerTone.Warning
    "confirmed" -> BannerTone.Success
    "done" -> BannerTone.Info
    else -> BannerTone.Error
}

/**
 * 예약 상태 배지. cancelled/expired는 회색톤, done은 정보 색으로 표시된다.
 */
@Composable
fun StatusBadge(
    booking: Booking,
    modifier: Modifier = Modifier
) {
    // Cancelled and expired match no case in statusTone, so they get BannerTone.Error; for these
    // two statuses grey container and content colors are passed, while every other status passes
    // Color.Unspecified.
    val muted = booking.status == "cancelled" ||
        booking.status == "expired"
    FlexBadge(
        text = BookingLogic.statusLabel(booking),
        modifier = modifier,
        tone = statusTone(booking.status),
        containerColor = if (muted) FlexColors.grey100 else Color.Unspecified,
        contentColor = if (muted) FlexColors.grey600 else Color.Unspecified
    )
}

/**
 * 예약 정보를 한 줄로 보여주는 행.
 *
 * [onClick]이 null이면 비클릭 행으로 렌더된다.
 * [showDate]면 날짜와 시작 시간을, 아니면 시간 범위를 보여준다. [trailing]이 null이면 기본 [StatusBadge]를 보여준다.
 */
@Composable
fun BookingRow(
    booking: Booking,
    subtitle: String?,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    showDate: Boolean = true,
    trailing: (@Composable () -> Unit)? = null
) {
    // A null onClick adds no clickable modifier, so the row gets neither clicks nor press
    // feedback. The modifier is applied before heightIn and padding, so the press area covers the
    // whole padded row.
    val interactive = if (onClick != null) {
        Modifier.flexClickable(
            onClick = onClick,
            shape = FlexShapeTokens.rowPress,
            pressedScale = 0.98f
        )
    } else {
        Modifier
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(interactive)
            .heightIn(min = 64.dp)
            .padding(horizontal = FlexV3.cardPadding, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all remaining width, so the trailing content keeps its
        // size and long text is ellipsized instead.
        Column(modifier = Modifier.weight(1f)) {
            // With showDate the line shows the day and start time from dayAndTime; otherwise
            // timeRange shows start to end without a date.
            Text(
                text = if (showDate) SeoulTime.dayAndTime(booking.startAt)
                    else SeoulTime.timeRange(booking.startAt, booking.endAt),
                color = FlexColors.grey900,
                style = FlexV3.menuTitle.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // 빈 subtitle는 여백 없이 생략한다.
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = subtitle,
                    color = FlexColors.grey600,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The 12dp gap is always present, whether the badge or custom trailing content follows.
        Spacer(Modifier.width(12.dp))
        // Custom trailing content replaces the status badge entirely; the two are never shown
        // together.
        if (trailing != null) {
            trailing()
        } else {
            StatusBadge(booking)
        }
    }
}

/**
 * 시간 슬롯 칩. 빈 슬롯만 누를 수 있고, 내 예약과 이미 찬 시간은 색으로 구분된다.
 */
@Composable
fun SlotChip(
    slot: Slot,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    freeText: String = "신청할 수 있어요"
) {
    // The same shape is used for clipping and for the press effect, so the pressed area has the
    // same rounded corners as the background.
    val shape = RoundedCornerShape(12.dp)
    val mine = slot.isMine
    val free = slot.isFree
    val time = SeoulTime.timeLabel(slot.startAt)
    // free is checked before mine in all three whens, so a slot that is both free and mine is
    // colored and described as free.
    val background = when {
        free -> FlexColors.grey100
        mine -> FlexColors.blue50
        else -> FlexColors.grey50
    }
    val foreground = when {
        free -> FlexColors.grey900
        mine -> FlexColors.blue600
        else -> FlexColors.grey400
    }
    // 접근성 라벨: 시간과 슬롯 상태를 한 문장으로 합친다.
    val description = when {
        // freeText is used only in this spoken label and never drawn as text, so overriding it
        // changes what accessibility services read, not what appears on screen.
        free -> "$time $freeText"
        mine -> "$time 내 예약"
        else -> "$time 이미 찬 시간"
    }
    // Clipping comes before background so the fill is rounded, and padding comes last so it only
    // insets the content. mergeDescendants makes the slot read as a single element carrying the
    // description.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .widthIn(min = 96.dp)
            .clip(shape)
            .background(background)
            // 빈 슬롯만 클릭할 수 있다.
            .then(if (free) Modifier.flexClickable(onClick = onClick, shape = shape) else Modifier)
            .semantics(mergeDescendants = true) { contentDescription = description }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = time,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium),
                color = foreground,
                maxLines = 1
            )
            // The "내 예약" line depends only on mine, not on free, so it can appear even when the
            // chip is colored as free.
            if (mine) {
                Text(
                    text = "내 예약",
                    style = MaterialTheme.typography.labelSmall,
                    color = foreground
                )
            }
        }
    }
}

/**
 * 주간 날짜 칩 하나. 요일(오늘이면 "오늘"), 날짜, 그리고 [dotCount]>0일 때 아래에 점을 보여준다.
 * [dimmed]면 날짜를 흐리게 표시하고, [fixedWidth]면 너비를 고정한다.
 */
@Composable
fun DayChip(
    date: LocalDate,
    today: LocalDate,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    dimmed: Boolean = false,
    dotCount: Int = 0,
    fixedWidth: Boolean = true
) {
    val shape = RoundedCornerShape(16.dp)
    // Today is passed in by the caller rather than read from a clock, so the "오늘" label follows
    // whatever date the caller provides.
    val isToday = date == today
    // The chip is clickable with the tab role even when dimmed, so days without free time can
    // still be selected.
    Column(
        modifier = modifier
            .then(if (fixedWidth) Modifier.width(52.dp) else Modifier)
            .clip(shape)
            .background(if (selected) FlexColors.blue500 else FlexColors.grey100)
            .flexClickable(
                onClick = onClick,
                shape = shape,
                role = Role.Tab
            )
            .semantics(mergeDescendants = true) {
                // Parts are appended in a fixed order: day label, then " 오늘" if today, then " 빈 시간
                // 없음" if dimmed. A dimmed today therefore reads as the day label followed by both
                // suffixes.
                contentDescription = SeoulTime.dayLabel(date) +
                    (if (isToday) " 오늘" else "") +
                    (if (dimmed) " 빈 시간 없음" else "")
            }
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Selection takes precedence over dimming, so a selected dimmed day still shows its date
        // in white on blue.
        val labelColor = when {
            selected -> FlexColors.white
            dimmed -> FlexColors.grey400
            else -> FlexColors.grey900
        }
        // The weekday line ignores dimmed and only switches between white and grey600 based on
        // selection.
        Text(
            text = if (isToday) "오늘" else SeoulTime.weekdayName(date),
            style = MaterialTheme.typography.labelMedium,
            color = if (selected) FlexColors.white else FlexColors.grey600
        )
        Text(
            text = date.dayOfMonth.toString(),
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
            color = labelColor
        )
        // The dot box is always laid out and only turns transparent when dotCount is zero or less,
        // so chip height stays the same with or without a dot. Any positive count draws the same
        // single dot.
        Box(
            modifier = Modifier
                .size(5.dp)
                .background(
                    color = when {
                        dotCount <= 0 -> Color.Transparent
                        selected -> FlexColors.white
                        else -> FlexColors.blue500
                    },
                    shape = CircleShape
                )
        )
    }
}

/**
 * 섹션 헤딩. [trailing]이 있으면 오른쪽에 붙는다.
 */
@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                // 시작 여백은 텍스트 거터에서 화면 거터를 뺀 만큼이다.
                start = FlexV3.textGutter - FlexV3.screenGutter,
                top = 8.dp,
                end = 4.dp
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the heading take the free width and pushes any trailing content to the
        // end of the row.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = FlexColors.grey700,
            style = FlexV3.cardLabel
        )
        trailing?.invoke()
    }
}

/**
 * 카드 안의 중립 부가 설명 문구.
 */
@Composable
fun CardNote(
    text: String,
    modifier: Modifier = Modifier
) {
    // The horizontal cardPadding matches BookingRow's, so a note's text lines up with the rows in
    // the same card.
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = FlexV3.cardPadding, vertical = 18.dp),
        color = FlexColors.grey600,
        textAlign = TextAlign.Start,
        style = MaterialTheme.typography.bodyLarge
    )
}
