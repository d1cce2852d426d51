/*
 * Defines what an assistant does with the visible screen. It captures a ScreenTree, then acts on
 * nodes by their int id or goes back. Most actions report success as a Boolean.
 */
package com.velnerio.feature.assistant.screen

/**
 * Erfasst den sichtbaren Bildschirm und führt Aktionen darauf aus.
 */
interface ScreenDriver {
    suspend fun capture(minSettleMillis: Long = 0L): ScreenTree?
    suspend fun click(id: Int): Boolean
    suspend fun setText(id: Int, text: String): Boolean
    suspend fun scrollBy(id: Int, dy: Float): Boolean
    suspend fun scrollToIndex(id: Int, index: Int): Boolean
    suspend fun back(): ScreenBackResult
    /** Standard: führt [block] unverändert aus. */
    suspend fun <T> withOwnBack(block: suspend () -> T): T = block()
}
