/*
 * Serializable wrapper that carries one LinkMemberFull under the member key.
 */
package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

@Serializable
internal data class MemberAnswer(val member: LinkMemberFull)
