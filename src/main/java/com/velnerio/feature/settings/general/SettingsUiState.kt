package com.velnerio.feature.settings.general

import com.velnerio.core.ai.AiAccountState

/**
 * Aggregate UI state for the Settings screen.
 */
data class SettingsUiState(
    val account: AiAccountState,
    val storage: StorageUi,
    val versionName: String,
)
