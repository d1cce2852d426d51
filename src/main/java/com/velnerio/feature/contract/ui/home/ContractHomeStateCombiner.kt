/*
 * Builds the home screen state from grouped contracts and the current filters. Members are
 * searched, then sorted; contracts are searched, then ordered newest first. The unfiltered lists
 * and stats are kept alongside the filtered ones.
 */
package com.velnerio.feature.contract.ui.home

import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.domain.ContractMonths
import com.velnerio.feature.contract.domain.MemberGrouping
import com.velnerio.feature.contract.domain.MemberSearch

internal fun combineHomeState(grouped: Grouped, filters: Filters, loadError: String?): ContractHomeUiState {
    val searchedMembers = MemberSearch.filter(grouped.members, filters.query)
    val displayMembers = MemberGrouping.sort(searchedMembers, filters.sort)
    // Month groups come from this filtered list, so a search also narrows the month view.
    val filteredContracts =
        MemberSearch.filterContracts(grouped.contracts, filters.query).sortedWith(ContractRecord.newestFirst)
    return ContractHomeUiState(
        loading = false,
        allContracts = grouped.contracts,
        allMembers = grouped.members,
        members = displayMembers,
        contracts = filteredContracts,
        months = ContractMonths.group(filteredContracts),
        stats = grouped.stats,
        searching = filters.query.isNotBlank(),
        loadError = loadError,
    )
}
