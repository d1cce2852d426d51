/*
 * Serializable wrapper for login devices; a missing list decodes as empty.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginDevicesEnvelope(val devices: List<LoginDevice> = emptyList())
