/*
 * Each upstream emission yields one Int, so the count follows every list change.
 */
package com.velnerio.feature.contract.server

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 전송 대기(pending) 항목 수를 emit */
internal class ServerContractObserveUnsentFlow(
    private val upstream: Flow<List<ServerContractStore.Entry>?>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // A null list emits 0, like an empty one.
        upstream.collect { list -> collector.emit((list ?: emptyList()).count { it.pending }) }
    }
}
