/*
 * Filters, ranks and groups menu entries for a search box. normalize lowercases text and drops
 * whitespace and the IGNORED characters. matches tests a query against an entry's title, section
 * title and keywords. search removes duplicate keys and then keeps only entries that pass matches.
 * grouped buckets entries by section.
 */
package com.velnerio.app.all

/** 통합메뉴 검색·그룹핑. */
object AllLogic {

    /**
     * Lowercasing comes first, then these characters are dropped, so "A-B" and "a b" both
     * normalize to "ab".
     */
    private const val IGNORED = "·.,-_/()"

    fun normalize(text: String): String =
        text
            .lowercase()
            .filterNot { it.isWhitespace() || it in IGNORED }

    fun matches(entry: AllEntry, query: String): Boolean {
        val normalizedQuery = normalize(query)
        if (normalizedQuery.isEmpty()) return true
        val candidates = buildList {
            add(entry.title)
            add(entry.section.title)
            addAll(entry.keywords)
        }.map { normalize(it) }
        if (candidates.any { it.contains(normalizedQuery) }) return true
        // When the whole query is not a substring, each word may hit a different candidate: "재고
        // 삭제" matches title "재고" plus keyword "삭제".
        val tokens = query
            .split(' ', '\t')
            .map { normalize(it) }
            .filter { it.isNotEmpty() }
        // A single word already equals the whole normalized query, so only multi-word queries need
        // the per-word test.
        if (tokens.size > 1) {
            return tokens.all { token -> candidates.any { it.contains(token) } }
        }
        return false
    }

    /** key 기준 중복 제거 + 검색어 적용 + 제목 prefix 일치 우선 정렬. */
    fun search(entries: List<AllEntry>, query: String): List<AllEntry> {
        val unique = entries.distinctBy { it.key }
        val normalizedQuery = normalize(query)
        if (normalizedQuery.isEmpty()) return unique
        return unique
            .filter { matches(it, query) }
            .sortedBy { !normalize(it.title).startsWith(normalizedQuery) }
    }

    fun grouped(entries: List<AllEntry>): List<Pair<AllSection, List<AllEntry>>> =
        AllSection.entries.mapNotNull { section ->
            val items = entries.filter { it.section == section }
            if (items.isEmpty()) null else section to items
        }
}
