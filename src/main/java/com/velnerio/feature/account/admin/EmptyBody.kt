/*
 * Serializable placeholder request body whose single optional field defaults to null.
 */
package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

@Serializable
data class EmptyBody(val unused: Int? = null)
