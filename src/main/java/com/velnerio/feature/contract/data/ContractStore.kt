package com.velnerio.feature.contract.data

import com.velnerio.core.server.ServerStoreException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * 계약 저장소.
 */
interface ContractStore {
    fun observeAll(): Flow<List<ContractRecord>>
    fun observe(id: Long): Flow<ContractRecord?>
    suspend fun get(id: Long): ContractRecord?
    suspend fun getAll(): List<ContractRecord>
    /** 저장하고 row id를 돌려준다. */
    suspend fun insert(record: ContractRecord): Long
    suspend fun delete(record: ContractRecord)
    /**
     * Only update declares ServerStoreException, so its callers must handle a server-side failure
     * and not just local errors.
     */
    @Throws(ServerStoreException::class)
    suspend fun update(record: ContractRecord)

    /** 저장된 이미지 이름별 id 스냅샷. */
    suspend fun savedImageIds(): Map<String, Long>

    /** 목록을 새로 불러온다. 기본은 아무것도 하지 않는다. */
    suspend fun refresh() {}

    /** 마지막 불러오기 오류 메시지. 기본은 null. */
    fun observeLoadError(): Flow<String?> = flowOf(null)

    suspend fun cleanupOrphanScansOnce()
    suspend fun keepScans(paths: Collection<String>)
}
