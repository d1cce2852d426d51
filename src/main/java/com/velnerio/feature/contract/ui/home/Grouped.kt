/*
 * Holds contract records, members and one stats snapshot together as a single value with
 * structural equality.
 */
package com.velnerio.feature.contract.ui.home

import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.domain.ContractStats
import com.velnerio.feature.contract.domain.Member

internal data class Grouped(
    val contracts: List<ContractRecord>,
    val members: List<Member>,
    val stats: ContractStats.Snapshot,
)
