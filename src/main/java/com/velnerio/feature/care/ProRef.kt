/*
 * Serializable id and name pair; absent keys decode as empty strings.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable data class ProRef(val id: String = "", val name: String = "")
