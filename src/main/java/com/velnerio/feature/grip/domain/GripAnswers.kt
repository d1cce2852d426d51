package com.velnerio.feature.grip.domain

/**
 * 7 câu hỏi thoáng — đủ để chấm điểm từng grip.
 */
data class GripAnswers(
    val club: ClubType? = null,
    val hand: HandSize? = null,
    val sweat: SweatLevel? = null,
    val feel: FeelPreference? = null,
    val thickness: ThicknessPreference? = null,
    /** Tap-chip, multi-select. Rỗng hoặc {NONE} = không có yêu cầu đặc biệt. */
    val extras: Set<ExtraPriority> = emptySet(),
    val budget: Budget? = null,
) {
    val isPutter: Boolean get() = club == ClubType.PUTTER
    /** Tập nhu cầu thực sự (bỏ NONE). */
    val effectiveExtras: Set<ExtraPriority> get() = extras - ExtraPriority.NONE

    /**
     * Bật/tắt 1 chip extra, giữ quy ước: NONE độc quyền; ≥1 nhu cầu thực kéo
     * bỏ NONE đi (khỏi tự mâu thuẫn).
     */
    fun withExtraToggled(extra: ExtraPriority): GripAnswers {
        // Removing the last chip leaves an empty set, which means the same as {NONE}. Example:
        // {NONE} plus A gives {A}, and {A, B} plus NONE gives {NONE}.
        val next = when {
            extra in extras -> extras - extra                //  bỏ đi
            extra == ExtraPriority.NONE -> setOf(ExtraPriority.NONE)
            else -> (extras - ExtraPriority.NONE) + extra //  thêm → bỏ NONE
        }
        return copy(extras = next)
    }

    /**
     * Putter đi flow riêng: chỉ giữ lại club, bỏ mọi câu trả lời khác.
     * Gậy khác giữ answers NGUYÊN.
     */
    fun forCurrentFlow(): GripAnswers =
        if (isPutter) GripAnswers(club = ClubType.PUTTER) else this

    /**
     * Mã hoá thành chuỗi cho nav arg (`k=v;k=v`). Bỏ qua giá trị null.
     * Extras lưu thành tập NGUYÊN (`extras=NAME,NAME`), sắp theo thứ tự enum.
     */
    fun encode(): String = buildList {
        club?.let { add("club=${it.name}") }
        hand?.let { add("hand=${it.name}") }
        sweat?.let { add("sweat=${it.name}") }
        feel?.let { add("feel=${it.name}") }
        // The key is "thick", not the field name, and decode reads the same key.
        thickness?.let { add("thick=${it.name}") }
        // Sorting by ordinal makes equal sets encode to the same string. An empty set writes no
        // key and decodes back to empty.
        if (extras.isNotEmpty()) add("extras=${extras.sortedBy { it.ordinal }.joinToString(",") { it.name }}")
        budget?.let { add("budget=${it.name}") }
    }.joinToString(";")

    companion object {
        /**
         * Parse `k=v;k=v`. VALUE BỎ KHOẢNG TRẮNG 2 ĐẦU — không trim thì enum
         * lookup fail im lặng → field mất. Lưu từ encode() thì không có space.
         * Khoá lạ hoặc giá trị không khớp enum → bỏ qua, không crash.
         */
        fun decode(s: String?): GripAnswers {
            // Null or blank input gives answers with every field unset.
            if (s.isNullOrBlank()) return GripAnswers()
            // Each part splits at its first '=' only. Parts without one or with an empty key are
            // dropped, and a repeated key keeps its last value.
            val map = s.split(';')
                .mapNotNull { p ->
                    val i = p.indexOf('='); if (i <= 0) null
                    else p.substring(0, i).trim() to p.substring(i + 1).trim()
                }.toMap()
            return GripAnswers(
                club = enumOrNull(map["club"]),
                hand = enumOrNull(map["hand"]),
                sweat = enumOrNull(map["sweat"]),
                feel = enumOrNull(map["feel"]),
                thickness = enumOrNull(map["thick"]),
                extras = (map["extras"].orEmpty()).split(',')
                    .mapNotNull { it.trim().takeIf { t -> t.isNotBlank() }
                        ?.let { n -> ExtraPriority.values().firstOrNull { e -> e.name == n.trim() } } }
                    .toSet(),
                budget = enumOrNull(map["budget"]),
            )
        }

        /** Tra enum theo tên (đã trim); rỗng hoặc không khớp → null. */
        private inline fun <reified E : Enum<E>> enumOrNull(name: String?): E? =
            name?.takeIf { it.isNotBlank() }
                ?.let { v -> enumValues<E>().firstOrNull { it.name == v.trim() } }
    }
}
