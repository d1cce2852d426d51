/*
 * Argument-free serializable route; as a data object it has one instance and a readable toString.
 */
package com.velnerio.feature.grip

import kotlinx.serialization.Serializable

@Serializable
data object GripCatalogSearchRoute
