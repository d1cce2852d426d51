/*
 * Maps a list index to a content type, returning null for every line.
 */
package com.velnerio.feature.chat

private class IndexedItemContentType(private val items: List<ChatLine>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val line = items[index]
        return null
    }
}
