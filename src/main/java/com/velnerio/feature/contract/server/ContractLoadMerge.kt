package com.velnerio.feature.contract.server

/**
 * 불러온 계약서 목록에 최근 쓰기와 최근 삭제를 반영하는 순수 함수.
 *
 * 최근 쓰기는 버전이 더 높을 때 우선 반영하고, 최근 삭제 id 는 반드시 제거한다.
 */
object ContractLoadMerge {

    fun merge(
        loaded: List<WireContract>,
        recentWrites: Collection<WireContract>,
        recentDeletes: Set<String>,
    ): List<WireContract> {
        // Deleted ids are dropped first, so a deleted contract is never re-added as local-only.
        // associateBy keeps the last write for a repeated id.
        val writes = recentWrites.filter { it.id !in recentDeletes }.associateBy { it.id }
        // On equal versions the loaded copy wins.
        val merged = loaded
            .filter { it.id !in recentDeletes }
            .map { server ->
                val local = writes[server.id]
                // 로컬 버전이 더 최신일 때만 로컬 사본 사용.
                if (local != null && local.version > server.version) local else server
            }
        // 불러온 목록에 없는 최근 쓰기 추가.
        val serverIds = merged.map { it.id }.toSet()
        val localOnly = writes.values.filter { it.id !in serverIds }
        // 로컬 전용은 생성 시각 내림차순으로 앞에 두고, 나머지는 불러온 순서 유지.
        return localOnly.sortedByDescending { it.createdAt } + merged
    }
}
