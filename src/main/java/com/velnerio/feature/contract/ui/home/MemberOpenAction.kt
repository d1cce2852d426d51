/*
 * Binds a member to a callback as a no-argument action that opens that member.
 */
package com.velnerio.feature.contract.ui.home

import com.velnerio.feature.contract.domain.Member

internal class MemberOpenAction(
    private val onOpenMember: (Member) -> Unit,
    private val member: Member,
) : () -> Unit {
    override fun invoke() {
        onOpenMember(member)
    }
}
