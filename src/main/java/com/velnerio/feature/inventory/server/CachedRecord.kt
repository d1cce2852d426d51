package com.velnerio.feature.inventory.server

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 명세서 기록의 로컬 캐시.
 *
 * 추가 컬럼:
 *  - [state] : 캐시 상태 (synced/pending/failed)
 *  - [failMessage] : 거절 사유 (failed 일 때)
 *  - [localImagePath] : 로컬 임시 이미지 파일명
 *  - [scanId] : 오프라인 임시 행 만들 때의 다건 스캔 그룹 id
 *  - [outboxGroup] : 오프라인 임시 행이 어느 outbox 항목에서 만들어졌는지
 *  - [outboxAt] : outbox 항목 시각
 *  - [rawAiJson] : 오프라인 임시 행의 rawAiJson
 */
@Entity(
    tableName = "cache_records",
    indices = [Index("serverId", unique = true), Index("state")],
)
/**
 * serverId is unique, as in cache_stock. localId 0 lets Room
 * assign a new key on insert. Omitted extras give a synced row with no outbox link; outboxAt stays
 * 0 then.
 */
data class CachedRecord(
    @PrimaryKey(autoGenerate = true) val localId: Long = 0,
    val serverId: String,
    val date: String?,
    val category: String,
    val totalAmount: Long?,
    val memo: String,
    val itemsText: String?,
    val linesJson: String,
    val photoId: String?,
    val regionsJson: String?,
    val aiModel: String?,
    val edited: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    val createdByName: String?,
    val version: Long,
    val seq: Long,
    // --- 추가 컬럼 ---
    val state: String = CacheState.SYNCED,
    val failMessage: String? = null,
    val localImagePath: String? = null,
    val scanId: String? = null,
    val outboxGroup: String? = null,
    val outboxAt: Long = 0,
    val rawAiJson: String? = null,
)
