/*
 * Serializable registration body with id and name; phone defaults to null when absent.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable
data class RegisterBody(
    val id: String,
    val name: String,
    val phone: String? = null,
)
