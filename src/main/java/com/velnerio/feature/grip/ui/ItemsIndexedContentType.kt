/*
 * Gives every brand group the same null content type.
 */
package com.velnerio.feature.grip.ui

import com.velnerio.feature.grip.domain.Grip

class ItemsIndexedContentType(
    private val items: List<Pair<String, List<Grip>>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
