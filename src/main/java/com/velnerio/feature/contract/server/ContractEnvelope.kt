package com.velnerio.feature.contract.server

import kotlinx.serialization.Serializable

/** [WireContract] 하나를 감싸는 직렬화 본문. */
@Serializable
data class ContractEnvelope(val contract: WireContract)
