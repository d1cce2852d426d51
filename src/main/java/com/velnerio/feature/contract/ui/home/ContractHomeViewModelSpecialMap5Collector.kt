/*
 * Decodes each upstream JSON string into a ContractSelection with the shared appJson instance and
 * emits the result, emitting null when the input is null.
 */
package com.velnerio.feature.contract.ui.home

import com.velnerio.core.common.appJson
import kotlinx.coroutines.flow.FlowCollector

class ContractHomeViewModelSpecialMap5Collector(
    private val collector: FlowCollector<ContractSelection?>,
    private val model: ContractHomeViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {

        // A missing or undecodable selection maps to null
        fun decodeSelection(raw: String?): ContractSelection? {
            if (raw == null) return null
            // runCatching absorbs any exception thrown while decoding, so malformed JSON emits
            // null instead of failing the flow.
            return runCatching { appJson.decodeFromString(ContractSelection.serializer(), raw) }.getOrNull()
        }
        collector.emit(decodeSelection(value))
    }
}
