/*
 * Holds one snapshot of the Home screen: the full contract and member lists, the member, contract
 * and month lists shown, stats, and loading, error and search flags. hasContracts checks only the
 * full list, so it stays true when filtering empties the shown lists.
 */
package com.velnerio.feature.contract.ui.home

import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.domain.ContractStats
import com.velnerio.feature.contract.domain.Member
import com.velnerio.feature.contract.domain.MonthGroup

/**
 * Снимок UI Home («все данные» + производные).
 */
data class ContractHomeUiState(
    val loading: Boolean = true,
    val error: Boolean = false,
    val allContracts: List<ContractRecord> = emptyList(),
    val allMembers: List<Member> = emptyList(),
    val members: List<Member> = emptyList(),
    val contracts: List<ContractRecord> = emptyList(),
    val months: List<MonthGroup> = emptyList(),
    val stats: ContractStats.Snapshot = ContractStats.Snapshot(0, 0, 0, 0L, 0L),
    val searching: Boolean = false,
    val loadError: String? = null,
) {
    /** Есть ли вообще контракты. */
    val hasContracts: Boolean get() = allContracts.isNotEmpty()

    /** «Видимые» контракты: сплющенные контракты участников (режим участников)
     *  или отфильтрованный список (режим «Контракты»). */
    fun visibleContracts(tab: HomeTab): List<ContractRecord> = when (tab) {
        // Flattens the members in their order, keeping a contract once for each member that holds
        // it.
        HomeTab.Members -> members.flatMap { it.contracts }
        HomeTab.Contracts -> contracts
    }
}
