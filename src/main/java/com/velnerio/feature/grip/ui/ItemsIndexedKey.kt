package com.velnerio.feature.grip.ui

import com.velnerio.feature.grip.domain.Grip

/** Key lambda for `itemsIndexed`: applies [key] to the item at the given index. */
class ItemsIndexedKey(
    private val key: (Int, Pair<String, List<Grip>>) -> Any,
    private val items: List<Pair<String, List<Grip>>>,
) : (Int) -> Any {
    /**
     * Index must lie within items; the key function receives both the index and its brand pair.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
