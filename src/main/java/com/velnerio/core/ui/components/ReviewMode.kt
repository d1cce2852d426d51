package com.velnerio.core.ui.components

/**
 * How the review step lays out the fields: all at once in a table, or one at a time.
 */
enum class ReviewMode(val label: String) {
    TABLE("한눈에 보기"),
    FIELDS("하나씩 확인"),
    ;

    companion object {
        val Default: ReviewMode = TABLE

        /**
         * Matches the stored constant name exactly; null or unknown names fall back to TABLE.
         */
        fun fromName(name: String?): ReviewMode = name?.let { stored ->
            entries.firstOrNull { it.name == stored }
        } ?: Default
    }
}
