/*
 * Argument-free serializable route that GripAssistant ties to the grip price-list screen.
 */
package com.velnerio.feature.grip

import kotlinx.serialization.Serializable

@Serializable
data object GripCatalogRoute
