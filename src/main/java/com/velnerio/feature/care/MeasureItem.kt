package com.velnerio.feature.care

import kotlinx.serialization.Serializable

/** Measure-template item. [better] tells which direction counts as an improvement; defaults to "higher". */
@Serializable data class MeasureItem(
    val id: String,
    val label: String = "",
    val unit: String = "",
    val better: String = "higher",
    val archived: Boolean = false,
)
