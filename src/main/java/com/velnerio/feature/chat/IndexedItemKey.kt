/*
 * Adapts a key function of index and line to an index-only lookup.
 */
package com.velnerio.feature.chat

private class IndexedItemKey(
    private val key: (Int, ChatLine) -> Any,
    private val items: List<ChatLine>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
