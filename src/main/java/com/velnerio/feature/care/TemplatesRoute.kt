/*
 * Serializable singleton with no state, so every reference is the same instance and compares
 * equal.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable
data object TemplatesRoute
