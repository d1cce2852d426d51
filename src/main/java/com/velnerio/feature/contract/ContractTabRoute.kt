package com.velnerio.feature.contract

import kotlinx.serialization.Serializable

/**
 * Navigation route for the contract tab.
 * Uses kotlinx.serialization @Serializable for type-safe navigation.
 */
@Serializable
data object ContractTabRoute
