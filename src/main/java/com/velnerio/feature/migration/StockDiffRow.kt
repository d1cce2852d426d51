package com.velnerio.feature.migration

/** A diff row: a label with its phone-side and server-side values as text. */
data class StockDiffRow(val label: String, val phone: String, val server: String)
