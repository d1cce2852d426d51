package com.velnerio.feature.account.common

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * 입력값을 끝 4자만 보이게 가리는 표시 변환. [AccountText.maskKey]를 [VisualTransformation]으로 감싼 것.
 */
object LastFourVisible : VisualTransformation {
    /**
     * The Identity mapping holds only because maskKey keeps the length, with one bullet per hidden
     * character.
     */
    override fun filter(text: AnnotatedString): TransformedText =
        TransformedText(AnnotatedString(AccountText.maskKey(text.text)), OffsetMapping.Identity)
}
