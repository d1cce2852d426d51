/*
 * Serializable wrapper holding a User under the required key user.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
internal data class UserEnvelope(val user: User)
