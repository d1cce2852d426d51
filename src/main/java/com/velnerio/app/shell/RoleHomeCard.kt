package com.velnerio.app.shell

import androidx.compose.runtime.Composable

/**
 * 하우스가 조립해 가는 카드 한 장.
 *
 * **[draw] 는 역할에서 온다.** shell 은 이 함수를 *만들지 않고 모으기만* 한다.
 * `null` 은 역할이 그리지 않는 카드(어시스턴트)라는 뜻이다.
 *
 * 함수를 운반하는 그릇이라 `data class` 로 두지 않는다.
 */
class RoleHomeCard(
    val key: String,
    val draw: (@Composable ((Any) -> Unit) -> Unit)?,
)
