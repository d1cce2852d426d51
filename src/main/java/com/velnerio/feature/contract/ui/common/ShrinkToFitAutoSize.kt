/*
 * Compose text auto-sizing that lays the text out once for each candidate size until one fits.
 */
package com.velnerio.feature.contract.ui.common

import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.text.modifiers.TextAutoSizeLayoutScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit

// sizes 를 앞에서부터 차례로 시도해, 넘치지도 말줄임되지도 않는 첫 크기를 고른다.
// 모두 넘치면 맨 끝 크기를 쓴다.
internal class ShrinkToFitAutoSize(
    private val sizes: List<TextUnit>,
) : TextAutoSize {
    override fun TextAutoSizeLayoutScope.getFontSize(
        constraints: Constraints,
        text: AnnotatedString,
    ): TextUnit {
        for (s in sizes) {
            val r = performLayout(constraints, text, s)
            // A size fits only when the layout overflows on neither axis and its last line is not
            // ellipsized; when there are no lines, the ellipsis check is skipped.
            if (!r.didOverflowWidth && !r.didOverflowHeight && (r.lineCount <= 0 || !r.isLineEllipsized(r.lineCount - 1))) return s
        }
        // An empty sizes list makes last() throw here.
        return sizes.last()
    }

    override fun equals(other: Any?) = other is ShrinkToFitAutoSize && other.sizes == sizes

    override fun hashCode() = sizes.hashCode()
}
