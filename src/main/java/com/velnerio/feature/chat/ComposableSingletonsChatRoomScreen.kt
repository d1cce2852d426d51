/*
 * Keeps composable lambdas as top-level values, so each is created once and screens can pass the
 * same instance as slot or list-item content instead of building a new lambda every recomposition.
 */
package com.velnerio.feature.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexColors

/** 아무것도 그리지 않는 빈 슬롯. */
internal val emptyChatRoomSlot: @Composable () -> Unit = @Composable {
}

/** 이전 대화를 불러오는 중임을 알리는 목록 항목. */
internal val loadingOlderItem: @Composable LazyItemScope.() -> Unit = @Composable {
  // Runs as lazy list item content; the notice text is a fixed literal rather than a string
  // resource.
  Text(
    text = "\uC774\uC804 \uB300\uD654\uB97C \uBD88\uB7EC\uC624\uACE0 \uC788\uC5B4\uC694",
    color = FlexColors.grey500,
    style = MaterialTheme.typography.bodySmall,
    modifier = Modifier.fillMaxWidth().padding(8.dp),
  )
}
