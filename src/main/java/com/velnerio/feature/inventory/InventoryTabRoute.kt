/*
 * Serializable singleton with no fields; as a data object it gets a readable toString and
 * type-based equality.
 */
package com.velnerio.feature.inventory

import kotlinx.serialization.Serializable

@Serializable
data object InventoryTabRoute
