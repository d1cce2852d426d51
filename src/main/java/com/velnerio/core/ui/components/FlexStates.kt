/*
 * Maps a FlexFailure to retry UI, either a full empty-state screen or an inline banner that keeps
 * the open screen visible. Both composables read failure.offline to pick their text and wire the
 * retry action to onRetry.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun FlexFailureView(
    failure: FlexFailure,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val offline = failure.offline
    // When offline, both title and message are fixed connection text, so failure.message appears
    // only for other failures.
    EmptyState(
        title = if (offline) "인터넷이 연결되면 보여요" else "불러오지 못했어요",
        message = if (offline) "연결을 확인한 뒤 다시 시도해 주세요." else failure.message,
        actionText = "다시 시도",
        actionIcon = Icons.Rounded.Refresh,
        onAction = onRetry,
        illustration = FlexImages.flatEmpty,
        modifier = modifier,
    )
}

/** 열린 화면을 유지한 채 보여주는 재시도 안내. */
@Composable
fun FlexInlineFailure(failure: FlexFailure, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    val offline = failure.offline
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
    ) {
        // Offline shows fixed text as a Warning; any other failure shows failure.message as an
        // Error.
        InfoBanner(
            text = if (offline) "인터넷이 연결되면 보여요" else failure.message,
            tone = if (offline) BannerTone.Warning else BannerTone.Error,
            actionText = "다시 시도",
            onAction = onRetry,
        )
    }
}
