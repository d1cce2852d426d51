package com.velnerio.feature.me

import kotlinx.serialization.Serializable

/** Contract-list response envelope (`{ "items": [...] }`). */
@Serializable
internal data class MyContractsEnvelope(val items: List<MyContract> = emptyList())
