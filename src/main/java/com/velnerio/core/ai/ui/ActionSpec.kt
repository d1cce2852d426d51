package com.velnerio.core.ai.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** 배너/다이얼로그의 CTA 1개 — 라벨·아이콘·탭 콜백. */
internal class ActionSpec(val label: String, val icon: ImageVector, val onClick: () -> Unit)
