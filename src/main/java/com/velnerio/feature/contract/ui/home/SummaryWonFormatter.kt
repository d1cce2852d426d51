/*
 * Adapts the formatter's won method into a function from a nullable amount to text.
 */
package com.velnerio.feature.contract.ui.home

import com.velnerio.core.common.KoreanFormat

internal class SummaryWonFormatter(private val won: KoreanFormat) : (Long?) -> String {
    override fun invoke(value: Long?): String = won.won(value)
}
