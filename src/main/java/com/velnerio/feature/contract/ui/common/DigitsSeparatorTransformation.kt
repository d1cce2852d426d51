/*
 * Shows a digits-only field with the formatter's grouping while the stored value stays raw. filter
 * formats the text, keeps the result only when removing its non-digits gives back the input
 * exactly, and maps cursor offsets through SeparatorOffsets with every non-digit counted as a
 * separator.
 */
package com.velnerio.feature.contract.ui.common

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

import com.velnerio.feature.contract.domain.SeparatorOffsets

/** 숫자만 담긴 입력을 [formatter] 결과로 보여 준다. 결과에서 숫자만 남긴 값이 원문과 같을 때만
 *  구분자를 덧붙이고, 그 밖에는 원문 그대로 둔다. */
class DigitsSeparatorTransformation(
    private val formatter: (String) -> String,
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val formatted = formatter(raw)
        // For example, raw "1234567" formatted as "1,234,567" passes, but a result that drops,
        // adds or changes any digit fails and falls through to the identity mapping.
        if (formatted != raw && formatted.filter { it.isDigit() } == raw) {
            val isSeparator: (Char) -> Boolean = { !it.isDigit() }
            return TransformedText(
                AnnotatedString(formatted),
                object : OffsetMapping {
                    override fun originalToTransformed(offset: Int): Int =
                        SeparatorOffsets.originalToTransformed(formatted, offset, isSeparator)

                    override fun transformedToOriginal(offset: Int): Int =
                        SeparatorOffsets.transformedToOriginal(formatted, offset, isSeparator)
                },
            )
        }
        return TransformedText(text, OffsetMapping.Identity)
    }

    /**
     * Equal only when the formatter objects are equal, so passing a new lambda gives a new,
     * unequal transformation.
     */
    override fun equals(other: Any?): Boolean =
        other is DigitsSeparatorTransformation && other.formatter == formatter

    override fun hashCode(): Int = formatter.hashCode()
}
