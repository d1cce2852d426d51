/*
 * Serializable body holding one version number, usable only within this module.
 */
package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable

@Serializable
internal data class VersionBody(val version: Long)
