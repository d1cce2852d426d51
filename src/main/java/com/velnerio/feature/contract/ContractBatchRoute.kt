/*
 * Serializable navigation route carrying batch image paths, optional per-image labels, and
 * quick-action origin flag.
 */
package com.velnerio.feature.contract

import kotlinx.serialization.Serializable

@Serializable
data class ContractBatchRoute(
    val imagePaths: List<String>,
    val labels: List<String> = emptyList(),
    val fromQuickAction: Boolean = false,
)
