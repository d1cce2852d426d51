package com.velnerio.feature.contract.ui.batch

import com.velnerio.feature.contract.data.ContractRecord

/**
 * 일괄 입력이 쓰는 저장소의 좁은 면.
 */
interface BatchStore {
    /** 지금 DB 가 가리키고 있는 사진 */
    suspend fun savedImageIds(): Map<String, Long>

    /** 남겨 둘 사진을 알린다. 기본 구현은 아무것도 하지 않는다 */
    suspend fun keepImages(paths: List<String>) {}

    suspend fun insert(record: ContractRecord): Long
    /**
     * Deletes by path, the same string form that keepImages takes.
     */
    suspend fun deleteImage(path: String)
}
