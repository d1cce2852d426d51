/*
 * Ties a feature id to an optional display value and caption.
 */
package com.velnerio.app.home

data class MonthlyHighlight(
    val featureId: String,
    val value: String?,
    val caption: String?,
)
