/*
 * Serializable flag saying whether setup is needed; defaults to false when absent.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class SetupStatus(val needed: Boolean = false)
