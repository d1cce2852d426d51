/*
 * Serializable record of a screenTools flag and the screens and navs string lists.
 */
package com.velnerio.feature.assistant.server

import kotlinx.serialization.Serializable

@Serializable
data class ClientInfo(
    val screenTools: Boolean,
    val screens: List<String>,
    val navs: List<String>,
)
