package com.velnerio.app.home

/** One piece of a feature tile's headline: a leading [label] plus an optional live [value]. */
data class SummarySegment(val label: String, val value: String?) {
    /** The joined headline text, skipping an empty label or a missing value. */
    val text: String get() = listOfNotNull(label.ifEmpty { null }, value).joinToString(" ")
}
