package com.velnerio.feature.contract

import kotlinx.serialization.Serializable

/**
 * Navigation route for the scan viewer screen.
 * Carries string arguments for image path, title, and display name.
 */
@Serializable
data class ContractScanViewerRoute(
    val imagePath: String,
    val title: String,
    val displayName: String,
)
