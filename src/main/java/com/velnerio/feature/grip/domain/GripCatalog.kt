/*
 * Holds a fixed catalog of grips, brand names and brand aliases, and serves each of them through
 * accessors that use the GripCatalogSource.server snapshot when it is non-null and the built-in
 * lists otherwise. Every lookup, grouping and search reads `grips`, getBrands() or
 * getBrandAliases() again on each call, so a swapped snapshot shows up on the next call.
 * groupedByBrand orders grips for a brand picker. search normalizes the query and each grip's text
 * fields, then keeps grips that match by substring or by price.
 */
package com.velnerio.feature.grip.domain

/**
 * 그립 카탈로그 단일 원천(SSOT).
 */
object GripCatalog {

    /**
     * 내장 브랜드 혼동 사전.
     * 검색 시 브랜드명 대신 입력될 수 있는 이름들.
     */
    val builtInBrandAliases: Map<String, List<String>> = mapOf(
        "Golf Pride" to listOf("골프프라이드", "골프 프라이드", "GP"),
        "슈퍼스트로크" to listOf("SuperStroke", "수퍼스트로크"),
        "이오믹" to listOf("IOMIC"),
    )

    /**
     * With no server snapshot this order sets the group order in groupedByBrand. Every brand used
     * in builtIn is listed here, so the fallback catalog never produces trailing groups for
     * unlisted brands.
     */
    val builtInBrands = listOf(
        "웰믹스", "헤라제우스", "Golf Pride", "슈퍼스트로크", "이오믹", "캐비어",
    )

    /**
     * Exactly one entry here has isPutterGrip = true, which getPutterGrip relies on. Kotlin's
     * first throws NoSuchElementException when the active list has no putter grip. Entries without
     * traits or thickness take the Grip defaults.
     */
    val builtIn = listOf(
        // 웰믹스
        Grip(
            id = "wellmix_golfer", brand = "웰믹스", model = "골퍼", price = 15000,
            recommendFor = "무난한 기본형을 찾는 손님",
            explanation = "표면 엠보싱 패턴으로 손과의 밀착감을 높인 기본형",
            traits = mapOf(
                GripTrait.COMFORT_BASIC to TraitValue(3, "무난한 기본형"),
                GripTrait.WET_GRIP to TraitValue(1, "엠보싱 패턴으로 밀착감"),
            ),
        ),
        Grip(
            id = "wellmix_super", brand = "웰믹스", model = "수퍼", price = 20000,
            recommendFor = "임팩트 때 그립의 비틀림을 줄이고 싶은 손님",
            explanation = "안쪽의 단단한 구조로 비틀림을 줄이도록 설계",
            traits = mapOf(GripTrait.ANTI_TWIST to TraitValue(3, "단단한 안쪽 구조로 비틀림 감소")),
            aliases = listOf("슈퍼"),
            sourceNote = "치트키 표에는 '슈퍼'로 적혀 있어요",
        ),
        Grip(
            id = "wellmix_hyper", brand = "웰믹스", model = "하이퍼", price = 30000,
            recommendFor = "땀·비 등 습한 환경에서도 그립감을 중요하게 보는 손님",
            explanation = "손 위치에 따라 경도를 달리해 환경에 따른 피팅감을 고려한 모델",
            traits = mapOf(GripTrait.WET_GRIP to TraitValue(3, "습한 환경에서도 그립감 고려")),
        ),

        // 헤라제우스
        Grip(
            id = "herazeus", brand = "헤라제우스", model = null, price = 15000,
            recommendFor = "땀·비에 젖었을 때 미끄러움이 걱정되는 손님",
            explanation = "천연고무(라텍스) 함량이 높은 논슬립형 그립",
            traits = mapOf(GripTrait.WET_GRIP to TraitValue(3, "천연고무 논슬립형")),
        ),

        // 골프프라이드 (Golf Pride)
        Grip(
            id = "gp_basic", brand = "Golf Pride", model = "기본", price = 18000,
            recommendFor = "무난한 고무 그립을 원하는 손님",
            explanation = "편안한 촉감과 적당한 피드백의 기본형 고무 그립",
            traits = mapOf(GripTrait.COMFORT_BASIC to TraitValue(3, "편안한 촉감의 기본형 고무 그립")),
        ),
        Grip(
            id = "gp_basic_rib", brand = "Golf Pride", model = "기본립그립", price = 18000,
            recommendFor = null,
            aliases = listOf("립그립", "립"),
            explanation = "기본형 고무 그립에 손 위치 기준이 되는 '립'이 있는 버전",
            sourceNote = "가격표에만 있는 모델이라 치트키 표에는 설명이 없어요",
            traits = mapOf(
                GripTrait.COMFORT_BASIC to TraitValue(2, "기본형 고무 그립"),
                GripTrait.ALIGNMENT to TraitValue(1, "손 위치 기준이 되는 립"),
            ),
        ),
        Grip(
            id = "gp_360", brand = "Golf Pride", model = "360", price = 20000,
            recommendFor = "그립 설치 방향에 따라 무늬가 달라지는 게 싫은 손님",
            explanation = "360도 패턴이라 어느 방향으로 설치해도 외관이 일정",
            traits = mapOf(GripTrait.PATTERN_360 to TraitValue(3, "360도 패턴이라 외관이 일정")),
        ),
        Grip(
            id = "gp_plus4", brand = "Golf Pride", model = "PLUS4", price = 25000,
            recommendFor = "아래손이 너무 얇게 느껴지거나 손에 힘이 많이 들어가는 손님",
            explanation = "아래쪽을 더 두껍게 만들어 테이프 4겹을 추가한 듯한 느낌",
            thickness = GripThickness.LOWER_THICK,
            thicknessPhrase = "아래쪽이 테이프 4겹 두께",
            aliases = listOf("플러스4", "플러스포", "plus 4"),
        ),
        Grip(
            id = "gp_align", brand = "Golf Pride", model = "얼라인", price = 30000,
            recommendFor = "매번 같은 위치로 그립을 잡고 싶은 손님",
            explanation = "뒷면 돌출 리지가 손 위치를 잡아주는 그립",
            traits = mapOf(GripTrait.ALIGNMENT to TraitValue(3, "뒷면 리지가 손 위치를 잡아줌")),
            aliases = listOf("ALIGN"),
        ),
        Grip(
            id = "gp_align_max", brand = "Golf Pride", model = "얼라인 MAX", price = 30000,
            recommendFor = "얼라인 리지를 더 뚜렷하게 느끼고 싶은 손님",
            explanation = "기존 ALIGN보다 더 높고 단단하고 긴 리지",
            traits = mapOf(GripTrait.ALIGNMENT to TraitValue(3, "더 높고 긴 리지로 위치 고정")),
            aliases = listOf("ALIGN MAX", "얼라인맥스", "얼라인max"),
        ),
        Grip(
            id = "gp_mcc_teams", brand = "Golf Pride", model = "MCC TEAMS", price = 25000,
            recommendFor = "MCC 촉감에 색상·팀 디자인까지 원하는 손님",
            explanation = "위쪽 코튼 코드 + 아래쪽 고무의 MCC 구조에 팀 컬러를 적용",
            traits = mapOf(GripTrait.DESIGN to TraitValue(3, "팀 컬러 디자인")),
            aliases = listOf("MCC", "엠씨씨", "팀즈"),
        ),

        // 슈퍼스트로크
        Grip(
            id = "ss_crossline_360", brand = "슈퍼스트로크", model = "크로스라인 360", price = 15000,
            recommendFor = "클래식한 패턴과 방향 구분 없는 외관을 원하는 손님",
            explanation = "360도 패턴으로 방향에 관계없이 일정한 외관",
            traits = mapOf(GripTrait.PATTERN_360 to TraitValue(3, "방향 구분 없는 360도 패턴")),
            aliases = listOf("크로스라인", "Crossline"),
        ),
        Grip(
            id = "ss_putter", brand = "슈퍼스트로크", model = "퍼터그립", price = 45000,
            recommendFor = "퍼터 그립을 교체하려는 손님",
            explanation = "퍼터 전용 그립으로 일반 스윙그립과 목적이 다름",
            isPutterGrip = true,
            aliases = listOf("퍼터", "putter"),
        ),

        // 이오믹
        Grip(
            id = "iomic_sticky_18", brand = "이오믹", model = "STICKY 1.8", price = 20000,
            recommendFor = "부드럽고 쫀득한 촉감을 선호하거나 손이 작은 손님",
            explanation = "부드럽고 점착감이 좋은 비교적 가는 STICKY 계열",
            thickness = GripThickness.THIN,
            thicknessPhrase = "비교적 가는 굵기",
            traits = mapOf(
                GripTrait.SOFT_TACKY to TraitValue(3, "부드럽고 점착감 좋은 촉감"),
                GripTrait.SMALL_HAND to TraitValue(3, "손이 작은 손님 추천 모델"),
            ),
            aliases = listOf("스티키 1.8", "sticky1.8"),
        ),
        Grip(
            id = "iomic_sticky_23", brand = "이오믹", model = "STICKY 2.3", price = 25000,
            recommendFor = "표준 사이즈에서 쫀득한 촉감을 원하는 손님",
            explanation = "표준 사이즈의 대표 STICKY 모델",
            thickness = GripThickness.STANDARD,
            thicknessPhrase = "표준 사이즈",
            traits = mapOf(GripTrait.SOFT_TACKY to TraitValue(3, "쫀득한 STICKY 촉감")),
            aliases = listOf("스티키 2.3", "sticky2.3"),
        ),
        Grip(
            id = "iomic_sticky_35", brand = "이오믹", model = "STICKY 3.5", price = 25000,
            recommendFor = "표준보다 조금 두꺼운 느낌을 원하는 손님",
            explanation = "표준과 미드 사이의 두께감 + 가벼운 느낌",
            thickness = GripThickness.MID,
            thicknessPhrase = "표준과 미드 사이 두께",
            traits = mapOf(GripTrait.SOFT_TACKY to TraitValue(2, "STICKY 계열 촉감")),
            aliases = listOf("스티키 3.5", "sticky3.5"),
        ),
        Grip(
            id = "iomic_sticky_army", brand = "이오믹", model = "STICKY ARMY", price = 25000,
            recommendFor = "STICKY 계열 촉감에 디자인도 중요하게 보는 손님",
            explanation = "STICKY 계열의 촉감에 아미 디자인을 더한 모델",
            traits = mapOf(
                GripTrait.SOFT_TACKY to TraitValue(2, "STICKY 계열 촉감"),
                GripTrait.DESIGN to TraitValue(3, "아미 디자인"),
            ),
            aliases = listOf("스티키 아미", "아미"),
        ),

        // 캐비어
        Grip(
            id = "caviar_v10", brand = "캐비어", model = "V10", price = 20000,
            recommendFor = "땀·비에 미끄러움이 걱정되고 톡톡한 표면감을 원하는 손님",
            explanation = "듀플렉스 구조와 입체 엠보싱으로 젖은 환경의 밀착감을 고려",
            traits = mapOf(GripTrait.WET_GRIP to TraitValue(3, "젖은 환경 밀착감 고려")),
            aliases = listOf("v10", "브이10"),
        ),
        Grip(
            id = "caviar_s_torque", brand = "캐비어", model = "S토크", price = 30000,
            recommendFor = "그립의 비틀림을 줄이고 안정적인 느낌을 원하는 손님",
            explanation = "충격흡수·비틀림 방지·논슬립을 함께 고려한 3중 구조",
            traits = mapOf(
                GripTrait.ANTI_TWIST to TraitValue(3, "3중 구조로 비틀림 방지"),
                GripTrait.WET_GRIP to TraitValue(1, "논슬립까지 고려한 구조"),
            ),
            aliases = listOf("에스토크", "s토크", "S torque"),
        ),
    )

    // ---- 런타임 데이터 소스 --------------------------------------------------
    // GripCatalogSource.server 스냅샷이 있으면 그쪽을 쓰고,
    // 없으면(null) 내장값(builtIn 등)을 그대로 폴백으로 쓴다.

    /** 제조사 목록. 서버 목록 우선, 없으면 내장. */
    fun getBrands(): List<String> = GripCatalogSource.server?.brands ?: builtInBrands

    /** 브랜드 혼동 사전. 서버 우선, 없으면 내장. */
    fun getBrandAliases(): Map<String, List<String>> =
        GripCatalogSource.server?.brandAliases ?: builtInBrandAliases

    /** 전체 그립. 서버 스냅샷 우선, 없으면 내장값. */
    val grips: List<Grip> get() = GripCatalogSource.server?.grips ?: builtIn

    /** 스윙 그립만 (퍼터 제외) */
    fun getSwingGrips(): List<Grip> = grips.filter { !it.isPutterGrip }

    /** 퍼터 그립 */
    fun getPutterGrip(): Grip = grips.first { it.isPutterGrip }

    /**
     * Linear scan of the active list that returns null when nothing matches. If ids repeat, the
     * earliest entry wins.
     */
    fun byId(id: String): Grip? = grips.firstOrNull { it.id == id }

    /** 브랜드로 그룹핑 (브랜드 선택 UI용). getBrands() 순서로 묶고, 목록에 없는 브랜드는 뒤에 붙인다. */
    fun groupedByBrand(source: List<Grip> = grips): List<Pair<String, List<Grip>>> =
        getBrands().mapNotNull { brand ->
            val group = source.filter { it.brand == brand }
            // Brands that have no grips in source are dropped. Grips whose brand is missing from
            // getBrands() are appended as extra groups, and groupBy keeps them in first-appearance
            // order. Example: brands [A, B] with source brands B, C, A, C gives [(A, …), (B, …),
            // (C, two grips)].
            if (group.isEmpty()) null else brand to group
        } + source
            .filter { it.brand !in getBrands() }
            .groupBy { it.brand }
            .toList()

    /**
     * 그립 검색.
     * 브랜드명·모델명·별칭·설명·가격 모두 매칭. 공백/대소문자 관대.
     * 각 항목을 정규화한 뒤 포함 매칭(contains)만 쓴다.
     */
    fun search(query: String, source: List<Grip> = grips): List<Grip> {
        // The query goes through the same normalize as the haystack. For example, "ALIGN MAX"
        // becomes "alignmax", which matches the normalized aliases "ALIGN MAX" and "얼라인max" only
        // if those normalize the same way, so only the first does.
        val q = normalize(query)
        // A blank query, or one made only of separators such as "- ·", normalizes to empty and
        // returns source unfiltered.
        if (q.isEmpty()) return source

        // Digits come from the raw query, so punctuation is skipped: "25,000원" gives "25000" and
        // "2.5만" gives "25". The 만 regex runs with spaces removed and uses only its first match:
        // "2.5 만" becomes 2.5 × 10000 = 25000.
        val digits = query.filter { it.isDigit() }
        // "2.5만"처럼 만원 단위로 들어오면 원 단위로 바꿔 가격과 비교
        val manwon = Regex("""(\d+(?:\.\d+)?)만""").find(query.replace(" ", ""))
            ?.groupValues?.get(1)?.toDoubleOrNull()?.let { (it * 10000).toLong() }

        // Filtering keeps the order of source.
        return source.filter { g ->
            val haystack = buildList {
                // Brand name is always searchable, so "웰믹스" returns all three 웰믹스 grips.
                add(g.brand)
                // Grips without a model, such as herazeus, simply add nothing here.
                g.model?.let { add(it) }
                // Model aliases let informal spellings such as "플러스4" find PLUS4.
                addAll(g.aliases) // 모델 별칭
                // Brand aliases are looked up under the grip's own brand, so "GP" matches every
                // Golf Pride grip. A brand with no alias entry adds nothing.
                addAll(getBrandAliases()[g.brand].orEmpty()) // 브랜드 별칭
                // recommendFor is nullable, as in gp_basic_rib, and is skipped then.
                g.recommendFor?.let { add(it) }
                // The explanation is included, so descriptive words such as "비틀림" can hit grips
                // whose name does not contain them.
                add(g.explanation)
                // The putter grip gets an extra phrase, so a query like "전용" finds it.
                if (g.isPutterGrip) add("퍼터 전용")
            }.map(::normalize)

            // Matching is substring-only on normalized text, so partial queries fan out. For
            // example, "스티키" hits all four 이오믹 STICKY grips through their aliases.
            val textHit = haystack.any { it.contains(q) }
            // The 만 form must equal the price exactly, while the digit form needs at least four
            // digits and matches as a substring. For example, "5000" hits 15000, 25000 and 45000,
            // while "25" alone never matches by digits.
            val priceHit = (manwon != null && g.price == manwon) ||
                (digits.length >= 4 && g.price.toString().contains(digits))

            // A grip is kept if either the text or the price matches. "2.5만" therefore returns the
            // 25000 grips through the price check even though no text contains it.
            textHit || priceHit
        }
    }

    /**
     * Kotlin's lowercase() uses the invariant locale and leaves Hangul unchanged. Removing spaces,
     * '·', '-' and '_' on both sides makes "얼라인 MAX", "얼라인max" and "얼라인-max" all compare as
     * "얼라인max".
     */
    private fun normalize(s: String): String =
        s.lowercase().filterNot { it.isWhitespace() || it == '·' || it == '-' || it == '_' }
}
