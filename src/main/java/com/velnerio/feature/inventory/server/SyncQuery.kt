package com.velnerio.feature.inventory.server

/** 풀/풀백 한 페이지 조건 — 순수 함수. */
internal object SyncQuery {

    /**
     * One page query, e.g. of(120, true) gives after=120, limit=500, full=1.
     */
    fun of(after: Long, full: Boolean): Map<String, String> = buildMap {
        put("after", after.toString())
        put("limit", "500")
        // When not full, the key is left out entirely.
        if (full) put("full", "1")
    }

    /**
     * 다음 페이지를 이어받을지: 더 받을 것이 있고(more), 세대가 바뀌었거나(reset)
     * 다음 위치가 요청 위치를 지났을 때(seq > after)만 잇는다.
     */
    fun goOn(more: Boolean, reset: Boolean, seq: Long, after: Long): Boolean =
        more && (reset || seq > after)
}
