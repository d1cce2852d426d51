package com.velnerio.feature.me

import kotlinx.serialization.Serializable

/** Type-safe destination of the "my contracts" (我的报单 / 合同) screen. */
@Serializable
data object MyContractsRoute
