/*
 * Enumerates how a member joined, each with a display label and aliases. fromText hands each
 * constant's name, label and aliases to matchOption to map free text, and decode rebuilds a stored
 * set by exact constant name.
 */
package com.velnerio.feature.contract.data

import kotlinx.serialization.Serializable

@Serializable
enum class JoinRoute(val label: String, private val aliases: List<String>) {
    REREGISTER("재등록", listOf("재등록", "재가입", "재계약", "재등록회원", "연장")),
    NEW("신규", listOf("신규", "신규가입", "신규등록", "신규회원")),
    REFERRAL("소개", listOf("소개", "지인소개", "지인추천", "추천", "지인")),
    INTERNET("인터넷", listOf("인터넷", "온라인", "인터넷검색", "네이버", "검색", "블로그", "sns", "인스타", "인스타그램", "카페")),
    BANNER("현수막", listOf("현수막", "플래카드", "플랜카드", "배너")),
    FLYER("전단지", listOf("전단지", "전단", "찌라시", "리플렛", "광고지")),
    OTHER("기타", listOf("기타", "etc", "other"));

    /**
     * True only for constants declared after NEW (REFERRAL through OTHER) and false for REREGISTER
     * and NEW, so reordering the entries changes it.
     */
    val isNewSubOption: Boolean get() = ordinal > NEW.ordinal

    companion object {
        fun fromText(raw: String?): JoinRoute? =
            matchOption(raw, entries, { it.name }, { it.label }, { it.aliases })

        fun decode(stored: String?): Set<JoinRoute> =
            decodeSet(stored) { n -> entries.firstOrNull { it.name == n } }
    }
}
