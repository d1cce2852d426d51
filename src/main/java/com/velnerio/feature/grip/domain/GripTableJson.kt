/*
 * Converts the grip table between the built-in catalog, a JSON text form and the domain GripTable.
 * builtIn copies GripCatalog entries into GripTableData rows and stores enum values by their
 * names. encode and decode send that model through one shared Json configuration. toTable maps the
 * rows back to domain Grip objects and then checks the table as a whole, returning null when the
 * table fails those checks.
 */
package com.velnerio.feature.grip.domain

import kotlinx.serialization.json.Json

/**
 * Grip 데이터 JSON 직렬화 + 테이블 검증.
 */
object GripTableJson {

    /**
     * ignoreUnknownKeys lets decode accept JSON that has extra fields without failing, and
     * encodeDefaults makes encode write every field, even one that is equal to its default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = true
        encodeDefaults = true
    }

    /** 내장 기본 Grip 테이블을 직렬화 모델로. */
    fun builtIn(): GripTableData = GripTableData(
        brands = GripCatalog.builtInBrands,
        brandAliases = GripCatalog.builtInBrandAliases,
        grips = GripCatalog.builtIn.map { g ->
            GripRowData(
                id = g.id,
                brand = g.brand,
                model = g.model,
                price = g.price,
                recommendFor = g.recommendFor,
                explanation = g.explanation,
                sourceNote = g.sourceNote,
                isPutterGrip = g.isPutterGrip,
                thickness = g.thickness.name,
                thicknessPhrase = g.thicknessPhrase,
                traits = g.traits.entries.sortedBy { it.key.ordinal }.associate {
                    // associate keeps insertion order, so after sortedBy the traits are encoded in
                    // enum ordinal order and the output stays stable between runs.
                    it.key.name to GripTraitData(it.value.level, it.value.phrase)
                },
                aliases = g.aliases,
            )
        },
    )

    fun encode(data: GripTableData): String = json.encodeToString(GripTableData.serializer(), data)

    /**
     * Malformed text makes this throw instead of returning null, so only toTable reports a bad
     * table as null.
     */
    fun decode(text: String): GripTableData = json.decodeFromString(GripTableData.serializer(), text)

    /**
     * 직렬화 모델 → 도메인.
     * level 1~3 클램프, 알 수 없는 thickness는 UNSPECIFIED, 알 수 없는 trait 키는 무시.
     * 빈 grips, 퍼터 그립이 정확히 1개가 아님, id 중복이면 null.
     */
    fun toTable(data: GripTableData): GripTable? {
        val grips = data.grips.map { r ->
            val thickness = GripThickness.entries.find { it.name == r.thickness }
                ?: GripThickness.UNSPECIFIED
            // Level 5 becomes 3, and 0 or a negative level becomes 1.
            val traits = r.traits.mapNotNull { (key, t) ->
                val trait = GripTrait.entries.find { it.name == key } ?: return@mapNotNull null
                trait to TraitValue(level = t.level.coerceIn(1, 3), phrase = t.phrase)
            }.toMap()
            Grip(
                id = r.id,
                brand = r.brand,
                model = r.model,
                price = r.price,
                recommendFor = r.recommendFor,
                explanation = r.explanation,
                sourceNote = r.sourceNote,
                isPutterGrip = r.isPutterGrip,
                thickness = thickness,
                thicknessPhrase = r.thicknessPhrase,
                traits = traits,
                aliases = r.aliases,
            )
        }
        if (grips.isEmpty()) return null
        // 퍼터 그립 정확히 1개·id 중복 없음 검증
        if (grips.count { it.isPutterGrip } != 1) return null
        // Checks run only after every row is mapped, so an unknown thickness or trait never
        // rejects a table; ids [a, b, a] give a set of size 2 against 3 rows, so the result is
        // null.
        if (grips.map { it.id }.toSet().size != grips.size) return null
        // brands and brandAliases pass through without any check.
        return GripTable(
            brands = data.brands,
            brandAliases = data.brandAliases,
            grips = grips,
        )
    }
}
