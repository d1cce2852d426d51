package com.velnerio.feature.contract.server

import com.velnerio.feature.contract.data.ContractRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 观察单条工单：在全量列表里按 localId 查找并转成记录，找不到时发 null。 */
fun ServerContractStore.observe(id: Long): Flow<ContractRecord?> =
    observeAll().map { rows -> rows.firstOrNull { it.localId == id }?.let { toRecord(it) } }
