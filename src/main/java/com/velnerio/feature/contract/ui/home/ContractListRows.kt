/*
 * Maps a member or contract selection to its row position in the home list, counting the fixed
 * leading rows before the data rows.
 */
package com.velnerio.feature.contract.ui.home

import com.velnerio.feature.contract.domain.MemberGrouping

object ContractListRows {
    /**
     * Counts the rows above the data: an optional title and hint, two fixed rows, and optional
     * segments; for example, a title and segments without a hint gives 4.
     */
    fun leadingItems(hasTitle: Boolean, hasAiHint: Boolean, hasSegments: Boolean = true): Int =
        (if (hasTitle) 1 else 0) + (if (hasAiHint) 1 else 0) + 2 + (if (hasSegments) 1 else 0)

    fun selectedMemberKey(state: ContractHomeUiState, selected: ContractSelection?): String? {
        // A contract selection falls back to its parent member, so that member's row is located.
        val selection = (selected as? ContractSelection.MemberSel)
            ?: (selected as? ContractSelection.ContractSel)?.parent
            ?: return null
        return MemberGrouping.find(state.allMembers, selection.key, selection.anchorId)?.key
    }

    fun selectedContractId(selected: ContractSelection?): Long? = (selected as? ContractSelection.ContractSel)?.contractId

    fun selectedRowIndex(
        state: ContractHomeUiState,
        tab: HomeTab,
        selected: ContractSelection?,
        leadingItems: Int,
    ): Int? {
        // There is no row index while loading, after an error, or when there are no contracts.
        if (selected == null || state.loading || state.error || !state.hasContracts) return null
        var index = leadingItems
        return when (tab) {
            HomeTab.Members -> {
                val key = selectedMemberKey(state, selected) ?: return null
                val memberIndex = state.members.indexOfFirst { it.key == key }.takeIf { it >= 0 } ?: return null
                // The extra one skips a row before the member rows; for example, 3 leading items
                // and member index 0 gives 4.
                leadingItems + 1 + memberIndex
            }
            HomeTab.Contracts -> {
                val contractId = selectedContractId(selected) ?: return null
                // 월별 그룹마다 머리 행이 하나씩 계약 행들 앞에 온다.
                state.months.forEach { group ->
                    index++
                    group.contracts.forEach { record ->
                        if (record.id == contractId) return index
                        index++
                    }
                }
                null
            }
        }
    }
}
