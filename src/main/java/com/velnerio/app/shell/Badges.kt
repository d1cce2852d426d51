/*
 * Counts of pending items per category, each zero unless given, serializable with
 * kotlinx.serialization.
 */
package com.velnerio.app.shell

import kotlinx.serialization.Serializable

@Serializable
data class Badges(
    val chatUnread: Int = 0,
    val lessonRequests: Int = 0,
    val lessonChanges: Int = 0,
    val linkReviews: Int = 0,
    val roleRequests: Int = 0,
) {
    companion object {
        /**
         * Shared all-zero value, equal to any Badges built with no arguments.
         */
        val None = Badges()
    }
}
