/*
 * Adapts a span function that takes an index and a brand group into the index-only form the grid
 * calls, fetching the group itself.
 */
package com.velnerio.feature.grip.ui

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import com.velnerio.feature.grip.domain.Grip

class ItemsIndexedSpan(
    private val span: (Int, Pair<String, List<Grip>>) -> StaggeredGridItemSpan,
    private val items: List<Pair<String, List<Grip>>>,
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(index, items[index])
}
