/*
 * Serializable holder for a list of contract briefs plus an optional next string; when either
 * field is missing, decoding falls back to an empty list and a null next.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable data class ContractsEnvelope(val items: List<ContractBrief> = emptyList(), val next: String? = null)
