package com.velnerio.feature.me

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Card content with the Note shown while no member record is linked yet.
 */
internal val `noteLambda`: @Composable ColumnScope.() -> Unit = {
    Note("아직 회원 기록이 연결되지 않았어요. 가게에 말씀해 주세요.")
}
