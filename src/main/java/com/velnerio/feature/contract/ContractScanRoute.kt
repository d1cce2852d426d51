package com.velnerio.feature.contract

import kotlinx.serialization.Serializable

/**
 * Navigation route for the contract scan screen.
 * Uses kotlinx.serialization @Serializable for type-safe navigation.
 */
@Serializable
data object ContractScanRoute
