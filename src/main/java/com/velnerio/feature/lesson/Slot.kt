/*
 * Serializable time range whose state string defaults to free when absent in the decoded data.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class Slot(
    val startAt: Long,
    val endAt: Long,
    val state: String = SlotState.FREE,  // free | taken | mine
) {
    /**
     * Exact string comparison, so a taken slot reports neither flag.
     */
    val isFree get() = state == SlotState.FREE
    val isMine get() = state == SlotState.MINE
}
