package com.velnerio.feature.settings.general

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.components.SkeletonBlock

// Placeholder block shown while a value is still loading.
private val SkeletonBlockLambda: @Composable () -> Unit = {
    SkeletonBlock(width = 48.dp, height = 16.dp)
}
