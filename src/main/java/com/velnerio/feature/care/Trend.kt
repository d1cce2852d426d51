package com.velnerio.feature.care

/** The measurements for one item; the last one is the latest. */
data class Trend(val itemId: String, val points: List<Measurement>) {
    /**
     * Null when there are no points.
     */
    val latest: Measurement? get() = points.lastOrNull()
    val isEmpty get() = points.isEmpty()
}
