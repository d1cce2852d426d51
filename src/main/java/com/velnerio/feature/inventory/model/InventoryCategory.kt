package com.velnerio.feature.inventory.model

import kotlinx.serialization.Serializable

/**
 * A small fixed taxonomy a record can be tagged with.
 *
 * [label] is the Korean display name; [description] is the Korean type of goods the category
 * covers. Declaration order is the canonical order; [OTHER] is the fallback. [parse] turns a
 * label back into a category without ever raising.
 */
@Serializable
enum class InventoryCategory(val label: String, val description: String) {
    COFFEE("도도커피", "커피"),
    FOOD("헤이밥", "식품"),
    LIQUOR("술", "술·맥주"),
    OTHER("기타", "그 밖의 물건");

    /**
     * [label] with the Korean directional particle: 로 after a vowel or ㄹ, 으로 after any
     * other final consonant.
     */
    val labelWithRo: String
        get() {
            val last = label.last()
            // Hangul syllables from '가' repeat every 28 code points, and the offset mod 28 is the
            // final consonant (0 means none). '밥' gives 17, ㅂ, so the result is "헤이밥으로". A
            // non-Hangul last character counts as having no batchim and gets 로.
            val hasBatchim = last in '가'..'힣' && (last - '가') % 28 != 0
            // ㄹ batchim takes 로 (서울로); only the other consonants take 으로 (집으로).
            val rieul = hasBatchim && (last - '가') % 28 == 8
            return if (hasBatchim && !rieul) "${label}으로" else "${label}로"
        }

    companion object {
        /** What an unassigned / invalid category falls back to. */
        val DEFAULT: InventoryCategory = OTHER

        /** Parses a Korean label, an enum name or a synonym to a category; `null` when none fits. */
        fun parse(raw: String?): InventoryCategory? {
            // Matching works on trimmed, lowercased text with whitespace and '·' removed, so
            // "술·맥주" becomes "술맥주".
            val t = raw?.trim()?.lowercase()?.filterNot { it.isWhitespace() || it == '·' }
            if (t.isNullOrEmpty()) return null
            // An exact enum name or label wins before any synonym is tried.
            entries.firstOrNull { it.name.lowercase() == t || it.label == t }?.let { return it }
            return SYNONYMS.firstNotNullOfOrNull { (keys, cat) -> if (t in keys) cat else null }
        }

        /**
         * Keys must already be in normalized form (lowercase, no spaces, no '·'), or they can
         * never match. When several sets contain the key, declaration order decides.
         */
        private val SYNONYMS: Map<Set<String>, InventoryCategory> = mapOf(
            setOf("도도", "커피", "coffee", "카페", "원두") to COFFEE,
            setOf("헤이", "밥", "식품", "음식", "food", "식자재", "분식") to FOOD,
            setOf("주류", "맥주", "liquor", "beer", "alcohol", "소주", "와인", "술맥주") to LIQUOR,
            setOf("other", "etc", "그외", "그밖", "그밖의물건", "나머지") to DEFAULT,
        )

        /**
         * The category for a stored value: its enum [name] resolves directly, and anything
         * else (a null/blank value or an unknown name) falls back to [DEFAULT].
         */
        fun fromStored(name: String?): InventoryCategory = fromStoredOrNull(name) ?: DEFAULT

        /**
         * Like [fromStored] but `null` when [name] isn't an exact enum name instead of
         * collapsing to [DEFAULT].
         */
        fun fromStoredOrNull(name: String?): InventoryCategory? = entries.firstOrNull { it.name == name }
    }
}
