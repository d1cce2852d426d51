package com.velnerio.feature.contract.ui.common

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** 내보내기 허용 여부 — 기본 true. */
val LocalExportAllowed: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }
