/*
 * Long-press handler that passes the line's id on only when deletion is currently allowed and the
 * view is not admin.
 */
package com.velnerio.feature.chat

internal class LongPressAction(
    private val line: ChatLine,
    private val adminView: Boolean,
    private val onLongPress: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (!ChatLogic.canDelete(line, System.currentTimeMillis()) || adminView) return
        onLongPress(line.id)
    }
}
