/*
 * Wraps an upstream entry flow and maps each emitted list through the store.
 */
package com.velnerio.feature.contract.server

import com.velnerio.feature.contract.data.ContractRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 서버 항목 목록을 [ContractRecord] 목록으로 변환해 emit.
 */
internal class ServerContractObserveAllFlow(
    private val upstream: Flow<List<ServerContractStore.Entry>>,
    private val store: ServerContractStore,
) : Flow<List<ContractRecord>> {
    override suspend fun collect(collector: FlowCollector<List<ContractRecord>>) {
        // One emission per upstream list, in order; empty lists emit empty lists.
        upstream.collect { entries -> collector.emit(entries.map { store.toRecord(it) }) }
    }
}
