/*
 * Turns each stored name into the MemberSort entry whose name matches it exactly.
 */
package com.velnerio.feature.contract.ui.home

import com.velnerio.feature.contract.domain.MemberSort
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Unknown or empty names map to RECENT.
 */
internal fun memberSortFlow(names: Flow<String>): Flow<MemberSort> =
    names.map { name -> MemberSort.entries.firstOrNull { it.name == name } ?: MemberSort.RECENT }
