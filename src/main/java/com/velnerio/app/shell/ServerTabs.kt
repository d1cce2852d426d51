/*
 * Holds ten compile-time string constants, each a lowercase tab id, so callers can use them
 * instead of repeating raw literals.
 */
package com.velnerio.app.shell

/** 서버 탭 id. */
object ServerTabs {
    const val HOME = "home"
    const val BOOKING = "booking"
    const val LESSONS = "lessons"
    const val CHAT = "chat"
    const val MEMBERS = "members"
    const val RECORDS = "records"
    const val INVENTORY = "inventory"
    const val CONTRACTS = "contracts"
    const val ME = "me"
    const val MORE = "more"
}
