/*
 * Serializable body with one required seq; decoding without seq throws, since it has no default.
 */
package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

@Serializable
data class ReadBody(val seq: Long)
