/*
 * Serializable save response: saved defaults to true, and test stays null unless a test result is
 * supplied.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class AiKeySaveResult(
  val key: AiKeyInfo = AiKeyInfo(),
  val saved: Boolean = true,
  val test: AiKeyTest? = null,
)
