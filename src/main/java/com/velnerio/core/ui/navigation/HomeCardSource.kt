package com.velnerio.core.ui.navigation

import androidx.compose.runtime.Composable

// 홈이 기능별 카드를 들이는 계약. 코어는 구체 기능 모듈을 모른다.
interface HomeCardSource {
    // 키에 맞는 카드 본문. 인자는 카드를 열 때 부르는 콜백. 카드가 없으면 null.
    fun homeCard(key: String): (@Composable ((Any) -> Unit) -> Unit)?
}
