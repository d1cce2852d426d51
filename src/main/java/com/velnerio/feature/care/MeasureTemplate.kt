package com.velnerio.feature.care

import kotlinx.serialization.Serializable

/** Measure template: the list of measure items. */
@Serializable data class MeasureTemplate(val items: List<MeasureItem> = emptyList())
