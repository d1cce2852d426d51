/*
 * Holds scan and assistant quality strings, each defaulting to normal when absent from decoded
 * input.
 */
package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

@Serializable
data class QualitySettings(
    val scan: String = "normal",
    val assistant: String = "normal",
)
