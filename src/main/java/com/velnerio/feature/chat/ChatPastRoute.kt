/*
 * Serializable data object with no fields, giving a single argument-free route value.
 */
package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

@Serializable
data object ChatPastRoute
