package com.velnerio.app.server

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.theme.FlexColors

/** 서버 연결 준비에 실패했을 때 보여 주는 화면. */
@Composable
fun ServerUnavailablePage() {
    // The unavailable screen always uses a white canvas, even in dark mode.
    Box(
        Modifier.fillMaxSize().background(FlexColors.white).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // This page offers no retry action, so the message tells the user to close and reopen the
        // app.
        EmptyState(
            title = "앱을 시작하지 못했어요",
            message = "가게 서버에 연결할 준비를 하지 못했어요. 앱을 완전히 닫았다가 다시 열어 주세요.",
            illustration = FlexImages.icon3dEmpty,
        )
    }
}
