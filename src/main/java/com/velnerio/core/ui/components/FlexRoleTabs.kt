/*
 * Defines the role-specific tabs, each a FlexTab with a string key, a label, and an unselected and
 * a selected icon. It collects them together with the FlexAppTabs entries into one list, and byKey
 * maps a stored key back to its tab by scanning that list.
 */
package com.velnerio.core.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.EventAvailable
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Timeline

object FlexRoleTabs {
    /**
     * These constants are the values byKey matches against, so a saved key only resolves while its
     * string stays unchanged here.
     */
    const val BOOKING = "booking"
    const val CHAT = "chat"
    const val RECORDS = "records"
    const val ME = "me"
    const val PRO_MEMBERS = "pro_members"
    const val LESSONS = "lessons"

    val booking = FlexTab(
        key = BOOKING,
        label = "예약",
        icon = Icons.Outlined.CalendarMonth,
        selectedIcon = Icons.Rounded.CalendarMonth,
    )
    val chat = FlexTab(
        key = CHAT,
        label = "대화",
        icon = Icons.Outlined.ChatBubbleOutline,
        selectedIcon = Icons.Rounded.ChatBubble,
    )
    val records = FlexTab(
        key = RECORDS,
        label = "내 기록",
        icon = Icons.Outlined.Timeline,
        selectedIcon = Icons.Rounded.Timeline,
    )
    /**
     * The member tab's icons come from FlexTabIcons, not the Material icon set that the other role
     * tabs here use.
     */
    val me = FlexTab(
        key = ME,
        label = "내 정보",
        icon = FlexTabIcons.member,
        selectedIcon = FlexTabIcons.memberFilled,
    )
    val proMembers = FlexTab(
        key = PRO_MEMBERS,
        label = "회원",
        icon = Icons.Outlined.Groups,
        selectedIcon = Icons.Rounded.Groups,
    )
    val lessons = FlexTab(
        key = LESSONS,
        label = "레슨",
        icon = Icons.Outlined.EventAvailable,
        selectedIcon = Icons.Rounded.EventAvailable,
    )

    /**
     * The list has eleven tabs, and the FlexAppTabs entries come before the role tabs. If any key
     * appeared twice, byKey would return whichever tab comes first in this list.
     */
    val all: List<FlexTab> = listOf(
        FlexAppTabs.home,
        FlexAppTabs.inventory,
        FlexAppTabs.contract,
        FlexAppTabs.member,
        FlexAppTabs.all,
        booking,
        chat,
        records,
        me,
        proMembers,
        lessons,
    )

    /**
     * Returns null when no tab carries the key, so callers must handle an unknown key.
     */
    fun byKey(key: String): FlexTab? = all.firstOrNull { it.key == key }
}
