/*
 * Serializable status of a stored key; with every field left at its default, it describes an unset
 * key.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class AiKeyInfo(
  val set: Boolean = false,
  val last4: String? = null,
  @Serializable(with = EpochMillisSerializer::class) val setAt: Long? = null,
  val setByName: String? = null,
)
