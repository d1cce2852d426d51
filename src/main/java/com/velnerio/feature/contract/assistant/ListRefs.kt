package com.velnerio.feature.contract.assistant

/**
 * Session-scoped, stable `"<prefix>-N"` ref allocator for list results: the same filter key resolves
 * to the same ref; first sight allocates the next N. Synchronized, and bounded to [capacity] keys
 * (least recently used dropped first).
 */
class ListRefs(private val prefix: String, private val capacity: Int = 200) {
    private var counter = 0

    /**
     * Access order (third argument true), so a getOrPut hit marks the key as recently used.
     */
    private val numbers = object : LinkedHashMap<String, Int>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Int>?): Boolean =
            size > capacity
    }

    /** The stable `"<prefix>-N"` for [filterKey]; allocates a fresh N on first sight. */
    @Synchronized
    fun refFor(filterKey: String): String {
        // counter is never reused, so an evicted key seen again gets a new N.
        val n = numbers.getOrPut(filterKey) { ++counter }
        return "$prefix-$n"
    }
}
