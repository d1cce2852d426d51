/*
 * Adapts the view model's openMember to a one-argument callback that takes the chosen member.
 */
package com.velnerio.feature.contract.ui.home

import com.velnerio.feature.contract.domain.Member

private class OpenMemberHandler(private val viewModel: ContractHomeViewModel) : (Member) -> Unit {
    override fun invoke(member: Member) = viewModel.openMember(member)
}
