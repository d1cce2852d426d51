package com.velnerio.feature.migration

/**
 * 원격 이행 진행분 — (installId, importId) 쌍 단위로 저장된다.
 */
data class MigrationProgress(
    val installId: String,
    val importId: String,
    /** 이미 끝난 배치 id 집합. */
    val done: Set<String> = emptySet(),
)
