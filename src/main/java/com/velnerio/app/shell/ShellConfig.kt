/*
 * Holds decoded shell settings: a version, an optional default mode key and a mode list.
 */
package com.velnerio.app.shell

import kotlinx.serialization.Serializable

/**
 * Because every field has a default, JSON that lacks any of these keys still decodes.
 */
@Serializable
data class ShellConfig(
    val configVersion: Int = 1,
    val defaultMode: String? = null,
    val modes: List<ModeConfig> = emptyList(),
)
