package com.velnerio.core.export

/**
 * A sheet: its [columns], data [rows], an optional [title] and [totalsRow], and whether the header
 * row is frozen.
 */
data class XSheet(
    val name: String,
    val columns: List<XColumn>,
    val rows: List<List<XCell>>,
    val title: String? = null,
    val totalsRow: List<XCell>? = null,
    val freezeHeader: Boolean = true
)
