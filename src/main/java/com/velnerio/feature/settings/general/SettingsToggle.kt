package com.velnerio.feature.settings.general

import kotlinx.coroutines.flow.Flow

/**
 * A switch row on the Settings screen. [key] defaults to "section/title".
 */
class SettingsToggle(
    val section: String,
    val title: String,
    /** Current checked state. */
    val checked: Flow<Boolean>,
    /** Invoked with the DESIRED new value when the toggle is tapped. */
    val onCheckedChange: suspend (Boolean) -> Unit,
    val subtitle: String? = null,
    val key: String = "$section/$title",
)
