package com.velnerio.feature.inventory.assistant

/** 필터 키별 번호표(`prefix-N`). LRU(접근 기준 가장 오래 안 쓴 항목부터 제거)라 무한 성장 없이 자주 쓰는 필터는 번호를 유지한다. */
class ListRefs(
    private val prefix: String,
    private val capacity: Int = 200,
) {
    private var counter = 0
    /**
     * Access order (true) makes each refFor lookup refresh recency. An evicted key returns with a
     * new, higher number because counter never goes back.
     */
    private val numbers = object : LinkedHashMap<String, Int>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, Int>) = size > capacity
    }

    @Synchronized
    fun refFor(filterKey: String): String {
        val number = numbers.getOrPut(filterKey) {
            counter += 1
            counter
        }
        return "$prefix-$number"
    }
}
