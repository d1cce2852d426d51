package com.velnerio.feature.me

import com.velnerio.core.ui.components.FlexFailure

/** UI state of the "my contracts" (我的报单 / 合同) screen. */
data class MyContractsState(
    val loading: Boolean = true,
    val failure: FlexFailure? = null,
    val items: List<MyContract> = emptyList(),
    /** Caller has no member profile. */
    val noProfile: Boolean = false,
)
