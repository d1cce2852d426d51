package com.velnerio.core.scan

import com.velnerio.core.common.NormRect
import kotlin.math.abs

/**
 * Orders items into reading order — top-to-bottom, left-to-right. An item joins the current row
 * when its vertical centre lies within half the smaller of its height and the row's average height;
 * each row is then ordered left to right.
 */
fun <T> sortIntoReadingOrder(
    items: List<T>,
    box: (T) -> NormRect,
): List<T> {
    // Returns a copy even for 0 or 1 items, never the caller's list.
    if (items.size < 2) return items.toList()
    // The median of the positive heights stands in for zero-height boxes. If no height is
    // positive, 0.01 is used.
    val medianHeight = items.map { box(it).height }
        .filter { it > 0f }.sorted().let { heights -> heights.getOrElse(heights.size / 2) { 0.01f } }
    // Sorting by centre first lets rows form in one pass, comparing each item only with the last
    // band.
    val byCenter = items.sortedWith(compareBy({ box(it).centerY }, { box(it).left }))
    // A row of items with running sums of their centres and heights.
    class Band(var sumCenter: Float = 0f, var sumHeight: Float = 0f, val members: MutableList<T> = mutableListOf()) {
        val centerY: Float get() = sumCenter / members.size
        val avgHeight: Float get() = sumHeight / members.size
        fun add(item: T, centerY: Float, height: Float) {
            members += item; sumCenter += centerY; sumHeight += height
        }
    }
    val bands = mutableListOf<Band>()
    for (item in byCenter) {
        val rect = box(item)
        val height = if (rect.height > 0f) rect.height else medianHeight
        val band = bands.lastOrNull()
        // The 0.001 floor keeps tiny boxes from each starting their own row.
        if (band != null &&
            abs(rect.centerY - band.centerY) <= maxOf(minOf(height, band.avgHeight) * 0.5f, 0.001f)
        ) {
            band.add(item, rect.centerY, height)
        } else {
            bands += Band().also { it.add(item, rect.centerY, height) }
        }
    }
    // Rows keep top-to-bottom order; only items within a row are reordered by left edge.
    return bands.flatMap { band -> band.members.sortedBy { box(it).left } }
}
