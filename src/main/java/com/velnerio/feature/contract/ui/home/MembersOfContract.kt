package com.velnerio.feature.contract.ui.home

import com.velnerio.feature.contract.domain.Member
import kotlinx.coroutines.flow.first

// Waits for the first state that contains the contract and returns its members.
internal suspend fun membersOfContract(model: ContractHomeViewModel, contractId: Long): List<Member> =
    model.state.first { state -> state.allContracts.any { it.id == contractId } }.allMembers
