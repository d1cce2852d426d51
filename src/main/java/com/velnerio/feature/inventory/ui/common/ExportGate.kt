package com.velnerio.feature.inventory.ui.common

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** 내보내기 허용 여부를 전달한다(기본값: 허용). */
val LocalExportAllowed: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { true }
