package com.velnerio.core.ui.components

import androidx.compose.ui.graphics.Color
import com.velnerio.core.ui.theme.FlexColors

/**
 * 파스텔 색상 톤. 각 항목은 배경 `container` 와 전경 `content` 색 쌍을 가진다.
 */
enum class PastelTone(
    val container: Color,
    val content: Color,
) {
    Blue(FlexColors.blue50, FlexColors.blue500),
    Green(FlexColors.green50, FlexColors.green500),
    Orange(FlexColors.orange50, FlexColors.orange500),
    Red(FlexColors.red50, FlexColors.red500),
    Purple(FlexColors.purple50, FlexColors.purple500),
    /**
     * Grey pairs grey100 with grey600, unlike the 50/500 pairs of the other tones.
     */
    Grey(FlexColors.grey100, FlexColors.grey600),
}
