/*
 * Serializable person; absent fields decode as empty strings, with linked defaulting to true.
 */
package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

@Serializable
data class Person(val id: String = "", val name: String = "", val linked: Boolean = true)
