/*
 * Maps a nullable error flow to nullable display text, one value per upstream emission.
 */
package com.velnerio.feature.contract.server

import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 로드 에러를 표시용 메시지로 변환 (네트워크 에러는 고정 문구) */
internal class ServerContractObserveLoadErrorFlow(
    private val upstream: Flow<ServerError?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { e ->
            val msg = when {
                // No error emits null.
                e == null -> null
                // Network errors replace the server message with a fixed text; all other codes
                // pass e.message through.
                e.code == ServerErrorCode.NETWORK -> "인터넷이 연결되면 보여요"
                else -> e.message
            }
            collector.emit(msg)
        }
    }
}
