/*
 * Declares serializable route types in one object; destinations without arguments are data
 * objects, while those carrying arguments are data classes whose constructor fields are
 * serialized.
 */
package com.velnerio.core.ui.navigation

import kotlinx.serialization.Serializable

/**
 * One route type per destination.
 */
object AppRoutes {

    @Serializable
    data object Home

    @Serializable
    data class ChatRoom(val roomId: String)

    @Serializable
    data object Settings

    @Serializable
    data class MemberCare(val memberId: String)

    @Serializable
    data class MemberContracts(val memberId: String)

    @Serializable
    data class LessonBooking(val bookingId: String)

    /**
     * Defaults to false, so AiAccount() needs no argument.
     */
    @Serializable
    data class AiAccount(val onboarding: Boolean = false)

    /**
     * Date is optional and null unless given.
     */
    @Serializable
    data class BookingPick(val date: String? = null)

    @Serializable
    data class MediaViewer(val mediaId: String, val kind: String)
}
