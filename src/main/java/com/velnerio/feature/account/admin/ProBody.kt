/*
 * Serializable body pairing a Long version with a proId that may be null.
 */
package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

@Serializable
internal data class ProBody(val version: Long, val proId: String?)
