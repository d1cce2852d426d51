package com.velnerio.feature.inventory.server

/**
 * 캐시 상태.
 *
 *  - [SYNCED]  — 서버와 일치 (정상 한 행)
 *  - [PENDING] — 오프라인 저장, 동기화 대기 (오프라인 임시 한 행)
 *  - [FAILED]  — 서버가 거절 (푸시 실패, 사유는 [CachedRecord.failMessage])
 */
object CacheState {
    /**
     * Stored verbatim in records.state; changing a value strands rows already saved.
     */
    const val SYNCED = "synced"
    const val PENDING = "pending"
    const val FAILED = "failed"
}
