/*
 * Carries a screen name as a serializable value.
 */
package com.velnerio.feature.assistant.server

import kotlinx.serialization.Serializable

/**
 * Without a default, name must be present when decoding.
 */
@Serializable
public data class ScreenInfo(
    val name: String,
)
