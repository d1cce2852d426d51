/*
 * Persistable grip settings: a version number, a grip catalog and a seeded flag.
 */
package com.velnerio.feature.grip.domain

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty object decodes to version 0, unseeded, with an empty
 * catalog.
 */
@Serializable
data class GripSettings(
    val version: Int = 0,
    val catalog: GripTableData = GripTableData(),
    val seeded: Boolean = false,
)
