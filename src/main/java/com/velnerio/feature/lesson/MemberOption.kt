package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

/**
 * Варіант учасника для пікера.
 */
@Serializable
data class MemberOption(
    val id: String,
    val name: String = "",
    val phone: String? = null,
    val level: String? = null,
    val linked: Boolean = false,
)
