package com.velnerio.core.export

import java.time.LocalDate

/** A single cell value with an implied visual treatment. */
sealed interface XCell {
    data class Text(val value: String) : XCell
    data class Num(val value: Double, val format: NumFormat = NumFormat.General) : XCell
    data class Date(val value: LocalDate) : XCell
    /**
     * Empty is one shared object standing for a cell with no value.
     */
    data object Empty : XCell
}
