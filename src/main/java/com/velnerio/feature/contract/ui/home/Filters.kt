package com.velnerio.feature.contract.ui.home

import com.velnerio.feature.contract.domain.MemberSort

/**
 * The live filter values, bundled so a change to any of them can be observed as one value.
 */
internal data class Filters(
    val query: String,
    val sort: MemberSort,
)
