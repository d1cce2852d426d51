package com.velnerio.core.export

/** A column: header label + width in Excel character-width units (~characters). */
data class XColumn(val header: String, val widthChars: Int = 14)
