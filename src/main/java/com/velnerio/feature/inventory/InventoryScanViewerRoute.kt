/*
 * Serializable pairing of an image path and title, so both are encoded and decoded together.
 */
package com.velnerio.feature.inventory

import kotlinx.serialization.Serializable

@Serializable
data class InventoryScanViewerRoute(
    val imagePath: String,
    val title: String,
)
