/*
 * Serializable wrapper for a LinkMemberFull list; a missing items key decodes as empty.
 */
package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

@Serializable
internal data class MemberItems(val items: List<LinkMemberFull> = emptyList())
