package com.velnerio.feature.me

import kotlinx.serialization.Serializable

/**
 * 会员首页快照：会员资料、下一节预约、待处理预约数、最新通知、聊天未读数与 roomId。
 */
@Serializable
data class MemberHome(
    val member: MyMember? = null,
    val nextBooking: HomeBooking? = null,
    val pendingBookings: Int = 0,
    val latestNote: HomeNote? = null,
    val chatUnread: Int = 0,
    val roomId: String? = null,
)
