/*
 * Shows raw digit input in a display format: filter runs the supplied formatter over the text, and
 * the returned OffsetMapping sends both cursor directions through DraftText helpers, passing them
 * the formatted string.
 */
package com.velnerio.feature.inventory.ui.common

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

import com.velnerio.feature.inventory.model.DraftText

/** 숫자 입력값에 표시 형식을 입히는 VisualTransformation. */
class DigitsTransformation(
    private val format: (String) -> String,
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val original = text.text
        val formatted = format(original)
        return TransformedText(
            AnnotatedString(formatted),
            object : OffsetMapping {
                // The result is clamped to 0..formatted.length, so the cursor can never land past
                // the end of the displayed text.
                override fun originalToTransformed(offset: Int): Int =
                    DraftText.originalToTransformed(formatted, offset)
                        .coerceIn(0, formatted.length)

                // The result is clamped to the raw text's length, because the field edits the
                // unformatted string.
                override fun transformedToOriginal(offset: Int): Int =
                    DraftText.transformedToOriginal(formatted, offset)
                        .coerceIn(0, original.length)
            },
        )
    }

    companion object {
        /**
         * These are shared instances that each hold only a formatter function, so reusing them
         * across fields carries no per-field state.
         */
        val Date = DigitsTransformation(DraftText::formatDateDigits)
        val Amount = DigitsTransformation(DraftText::groupThousands)
    }
}
