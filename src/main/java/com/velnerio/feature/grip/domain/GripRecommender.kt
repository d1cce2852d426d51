/*
 * Scores every non-putter grip in a catalog against questionnaire answers and picks up to three
 * recommendations. rankAll runs score on each grip, which gathers point contributions for hand
 * size, sweat, feel, thickness and extra priorities, then sums them and derives reasons, cautions
 * and "covers" keys from them. recommend keeps the in-budget part of that ranking and has
 * pickDistinctNeeds choose candidates that cover different needs. withRequestedThickness may then
 * swap in a grip of the requested thickness, after which recommend tops up with over-budget grips
 * and builds a note. Putter answers skip scoring entirely, and the object keeps no mutable state
 * between calls.
 */
package com.velnerio.feature.grip.domain

import com.velnerio.core.common.KoreanFormat
import kotlin.math.roundToInt

/**
 * 점수 기반 그립 추천 규칙 엔진.
 * 각 규칙이 그립 비고(trait)의 level 에 가중치를 곱하거나 고정 점수를 더하고,
 * 답변과 상충하는 조합에는 페널티를 준다.
 */
object GripRecommender {

    /**
     * Multiplied by the SMALL_HAND trait level, so a level-2 trait adds 20 points.
     */
    private const val SMALL_HAND_PER_LEVEL = 10
    /**
     * Used for SweatLevel.NORMAL, so a level-3 wet grip adds 6 points, against 36 for HIGH.
     */
    private const val NORMAL_SWEAT_PER_LEVEL = 2
    /**
     * Base unit for trait and thickness rules; thickness rules take integer fractions of it, e.g.
     * 12 * 7 / 3 = 28, 12 / 3 = 4, 12 * 7 / 6 = 14.
     */
    private const val TRAIT_PER_LEVEL = 12
    /** 원하는 촉감과 반대 계열인 그립에 주는 페널티. */
    private const val OPPOSITE_FEEL_PENALTY = -10
    /**
     * FeelPreference.MEDIUM 일 때:
     *  - COMFORT_BASIC 보너스는 level 당 약한 가중치로 준다.
     *  - SOFT_TACKY/ANTI_TWIST 가 level 3 이상이면 작은 페널티를 준다.
     */
    private const val MEDIUM_FEEL_PER_LEVEL = 4
    /**
     * Applied once per extreme trait, so a grip with both SOFT_TACKY and ANTI_TWIST at level 3 or
     * more loses 8.
     */
    private const val EXTREME_FEEL_FOR_MEDIUM_PENALTY = -4

    /**
     * Dimension keys; a key enters a grip's covers only when its contribution is positive and
     * carries a reason.
     */
    private const val KEY_HAND = "hand"
    private const val KEY_SWEAT = "sweat"
    private const val KEY_FEEL = "feel"
    private const val KEY_THICK = "thick"

    /**
     * Per-level weight for the ALIGNMENT, PATTERN_360 and DESIGN extras.
     */
    private const val EXTRA_PER_LEVEL = 12
    /** 가성비 보너스: 기준가보다 1,000원 쌀 때마다 더하는 점수 + 기준가(원). */
    private const val VALUE_POINTS_PER_1000_WON = 1.6
    /**
     * Example: a 20,000-won grip gets (30,000 - 20,000) / 1000 * 1.6 = 16 points, and a grip at or
     * above 30,000 gets none.
     */
    private const val VALUE_REFERENCE_PRICE = 30_000L

    /**
     * Upper bound on picks used by recommend, pickDistinctNeeds and withRequestedThickness.
     */
    const val MAX_PICKS = 3

    /**
     * Non-putter result holds at most MAX_PICKS ranked grips, with in-budget grips ahead of
     * over-budget ones.
     */
    fun recommend(answers: GripAnswers, catalog: List<Grip> = GripCatalog.grips): GripRecommendation {
        // 퍼터 분기: 일반 스윙 그립은 퍼터용이 아니므로 가격표의 퍼터 전용 그립만 제시한다.
        if (answers.isPutter) return putterRecommendation(answers, catalog)

        // The full sorted list, including over-budget grips, is kept for the top-up and
        // premium-note steps below.
        val ranked = rankAll(answers, catalog)
        val budget = answers.budget
        // When there is no budget or it has no maxPrice, within is null and inBudget is the whole
        // ranking.
        val within = budget?.maxPrice
        val inBudget = ranked.filter { within == null || it.grip.price <= within }

        // 예산 안 그립에서 서로 다른 문제를 푸는 후보를 고른 뒤, 지정한 두께가 빠졌으면 채워 넣는다.
        val top = withRequestedThickness(answers, inBudget, pickDistinctNeeds(inBudget))
        // Ranks are renumbered from 1 after the thickness swap, because a promoted grip is
        // appended at the end.
        val full = top
            .mapIndexed { i, s -> RankedGrip(i + 1, s.grip, s.score, s.reasons, cautions = s.cautions) }
            .toMutableList()

        // 예산 보호: 예산 안에서 3개를 못 채우면, 예산을 넘는 그립을 초과액이 적은 순으로 대안으로 붙인다.
        var framingNote: String? = null
        // This only fires when fewer than three in-budget grips exist, since pickDistinctNeeds
        // fills all three slots otherwise. Example: with a 30,000-won limit, a 31,000-won grip is
        // added before a 35,000-won one, whatever their scores.
        if (full.size < MAX_PICKS && budget != null && within != null) {
            val topUp = ranked.filter { it.grip.price > within }
                .sortedWith(compareBy<ScoredGrip> { it.grip.price - within }.thenByDescending { it.score })
                .take(MAX_PICKS - full.size)
            topUp.forEach { s ->
                val over = s.grip.price - within
                full.add(
                    RankedGrip(
                        rank = full.size + 1,
                        grip = s.grip,
                        score = s.score,
                        reasons = (listOf("예산보다 ${KoreanFormat.won(over)} 높아요") + s.reasons).take(3),
                        overBudget = true,
                        cautions = s.cautions
                    )
                )
            }
            if (topUp.isNotEmpty()) {
                // Here inBudget has fewer than three grips, so this count equals the number of
                // in-budget picks shown.
                val count = inBudget.size
                framingNote = "예산(${budget.label}) 안의 그립이 ${count}개뿐이라, " +
                    "예산을 조금 넘는 그립도 함께 보여 드려요."
            }
        }

        // 프리미엄 안내: 예산 밖 전체 1위가 예산 안 1위보다 확실히 잘 맞으면(예산 안 후보가 없거나,
        // 주요 일치가 없거나, 점수가 절반 이하) 예산 밖 1위도 살펴보도록 안내를 덧붙인다.
        if (budget != null && within != null) {
            val best = ranked.firstOrNull()
            val bestInBudget = inBudget.firstOrNull()
            // Example: best overall scores 40 and costs over budget, best in-budget scores 20; 20
            // * 2 <= 40, so the note is added.
            if (best != null && best.grip.price > within && best.score > 0 &&
                (bestInBudget == null || bestInBudget.primaryMatches == 0 || bestInBudget.score * 2 <= best.score)
            ) {
                val premiumNote = "예산(${budget.label}) 안에는 답변에 꼭 맞는 그립이 없어요. " +
                    "예산을 넘겨도 괜찮다면 가장 잘 맞는 ${best.grip.displayName}" +
                    "(${KoreanFormat.won(best.grip.price)})도 살펴보세요."
                // A premium note is appended after any top-up note, separated by a space.
                framingNote = if (framingNote != null) "$framingNote $premiumNote" else premiumNote
            }
        }
        // The note stays null when neither the top-up nor the premium condition held.
        return GripRecommendation(answers, full, isPutter = false, note = framingNote)
    }

    /**
     * 서로 '다른 문제'를 풀도록 그리디로 최대 3개 고른다.
     * 1위는 최고 종합점수, 이후 슬롯은 최고점 동점 후보 중 아직 덜 다룬 covers 를
     * 가장 많이 새로 보태는 그립을 뽑는다.
     */
    private fun pickDistinctNeeds(sorted: List<ScoredGrip>): List<ScoredGrip> {
        // Input is in rankAll order, so the first remaining grip always has the highest remaining
        // score.
        val remaining = sorted.toMutableList()
        val picked = ArrayList<ScoredGrip>()
        val coveredNeeds = mutableSetOf<String>()

        while (picked.size < MAX_PICKS && remaining.isNotEmpty()) {
            val best = if (picked.isEmpty()) {
                remaining.first() // 1위는 최강 종합점수
            } else {
                val topScore = remaining.first().score
                // Only grips tied at the top score compete, so a lower-scored grip never jumps
                // ahead. Example: with {hand, feel} covered, a tied grip covering {sweat} beats
                // one covering {feel}. When gains are equal, maxBy keeps the earlier grip, so
                // rankAll's tie-breakers decide.
                val shortlist = remaining.takeWhile { it.score == topScore }
                shortlist.maxBy { s -> (s.covers - coveredNeeds).size }
            }
            picked.add(best)
            // Needs accumulate across picks, so each later slot is judged against everything
            // already chosen.
            coveredNeeds.addAll(best.covers)
            remaining.remove(best)
        }
        return picked
    }

    /**
     * 고객이 두께를 지정했는데 3개의 추천에 그 두께가 없으면, 예산 안에서 주의 사항이 없는
     * 그 두께의 최선 후보를 넣는다. 대신 다른 후보들이 이미 다루는 문제만 다루는 뒤쪽 그립을
     * 빼고, 그런 그립이 없으면 마지막 그립을 뺀다.
     */
    private fun withRequestedThickness(
        answers: GripAnswers,
        inBudget: List<ScoredGrip>,
        picks: List<ScoredGrip>
    ): List<ScoredGrip> {
        // STANDARD or no thickness answer means no thickness is enforced.
        val target = when (answers.thickness) {
            ThicknessPreference.THIN -> GripThickness.THIN
            ThicknessPreference.SLIGHTLY_THICK -> GripThickness.MID
            ThicknessPreference.LOWER_HAND_THICK -> GripThickness.LOWER_THICK
            ThicknessPreference.STANDARD, null -> return picks
        }
        // With fewer than three picks there is nothing to trade, and the list is returned as is.
        if (picks.size < MAX_PICKS) return picks
        if (picks.any { it.grip.thickness == target }) return picks

        // Takes the highest-ranked in-budget grip of the target thickness that has no cautions and
        // is not already picked; with none, picks are unchanged.
        val promote = inBudget.firstOrNull {
            it !in picks && it.grip.thickness == target && it.cautions.isEmpty()
        } ?: return picks
        // Scans from the last pick down to index 1, so the top pick is never removed. A pick is
        // redundant when the other picks' covers contain all of its own, which an empty covers set
        // always satisfies. Example: covers {hand, feel}, {feel}, {sweat} removes index 1.
        val removeAt = (picks.lastIndex downTo 1).firstOrNull { i ->
            picks.filterIndexed { j, _ -> j != i }.flatMap { it.covers }.toSet()
                .containsAll(picks[i].covers)
        } ?: picks.lastIndex
        // The promoted grip goes last and becomes rank 3.
        return picks.filterIndexed { i, _ -> i != removeAt } + promote
    }

    /**
     * withIndex runs before the putter filter, so catalogIndex keeps each grip's position in the
     * full catalog. Ties are broken by more primary matches, then lower price, then earlier
     * catalog position.
     */
    fun rankAll(answers: GripAnswers, catalog: List<Grip> = GripCatalog.grips): List<ScoredGrip> =
        catalog
            .withIndex()
            .filter { !it.value.isPutterGrip } // 퍼터 전용 제외
            .map { score(it.value, answers, it.index) }
            .sortedWith(
                compareByDescending<ScoredGrip> { it.score }
                    .thenByDescending { it.primaryMatches }
                    .thenBy { it.grip.price }
                    .thenBy { it.catalogIndex }
            )

    /**
     * Returns only the first putter grip, with score 0 and no scoring against the answers.
     */
    private fun putterRecommendation(answers: GripAnswers, catalog: List<Grip>): GripRecommendation {
        // 일반 추천 엔진은 퍼터 그립을 제외하므로, 퍼터 분기에서는 가격표의 퍼터 전용 모델을 찾아 제시.
        val putter = catalog.firstOrNull { it.isPutterGrip }
            ?: return GripRecommendation(
                answers = answers,
                picks = emptyList(),
                isPutter = true,
                note = "가격표에 퍼터 전용 그립이 없어요."
            )
        val reason = listOf("퍼터 그립을 찾으셔서 → 퍼터 전용 그립", "가격표의 유일한 퍼터 전용 모델")
        return GripRecommendation(
            answers = answers,
            picks = listOf(RankedGrip(1, putter, 0, reason)),
            isPutter = true,
            note = PUTTER_NOTE
        )
    }

    /**
     * Contributions are collected in fixed rule order, then reduced to total, primary matches,
     * cautions, covers and reasons.
     */
    private fun score(grip: Grip, a: GripAnswers, catalogIndex: Int): ScoredGrip {
        val contributions = mutableListOf<Contribution>()

        // ── 손 크기 (하드 필터 없음. 정합도를 점수에 반영) ──
        when (a.hand) {
            // A SMALL_HAND trait takes precedence over thickness; without one, THIN adds 15, MID
            // loses 12, LOWER_THICK loses 6, and other thicknesses add nothing.
            HandSize.SMALL -> {
                val t = grip.traits[GripTrait.SMALL_HAND]
                when {
                    t != null -> contributions.addContribution(t.level * SMALL_HAND_PER_LEVEL,
                        "손이 작은 편이라 → ${t.phrase}", key = KEY_HAND)
                    grip.thickness == GripThickness.THIN -> contributions.addContribution(
                        15, "손이 작은 편이라 → ${grip.thicknessPhrase ?: "가는 그립"}", key = KEY_HAND)
                    grip.thickness == GripThickness.MID -> contributions.addContribution(-TRAIT_PER_LEVEL, null, primary = false,
                        caution = "손이 작은 편인데 두께감이 있는 그립이에요")
                    grip.thickness == GripThickness.LOWER_THICK -> contributions.addContribution(-TRAIT_PER_LEVEL / 2, null, primary = false,
                        caution = "손이 작은 편인데 아래쪽이 두꺼운 그립이에요")
                }
            }
            // For medium hands, STANDARD adds 6 and UNSPECIFIED adds 4 without a reason (so not
            // primary), while any other thickness loses 4.
            HandSize.MEDIUM -> {
                // 두께 선호를 입력했으면 두께 규칙에 맡기고, 손 크기로는 가감하지 않는다.
                if (a.thickness == null) {
                    when (grip.thickness) {
                        GripThickness.STANDARD -> contributions.addContribution(6, "손 크기가 보통이라 → ${grip.thicknessPhrase ?: "표준 사이즈"}", key = KEY_HAND)
                        GripThickness.UNSPECIFIED -> contributions.addContribution(4, null)
                        else -> contributions.addContribution(-4, null)
                    }
                }
            }
            // LARGE: MID adds 20, LOWER_THICK adds 14, THIN loses 18 with a caution, and other
            // thicknesses are neutral.
            HandSize.LARGE -> when (grip.thickness) {
                GripThickness.MID -> contributions.addContribution(20, "손이 큰 편이라 → ${grip.thicknessPhrase ?: "조금 두꺼운 그립"}", key = KEY_HAND)
                GripThickness.LOWER_THICK -> contributions.addContribution(14, "손이 큰 편이라 → ${grip.thicknessPhrase ?: "아래쪽이 두꺼운 그립"}", key = KEY_HAND)
                GripThickness.THIN -> contributions.addContribution(-18, null, primary = false,
                    caution = "손이 큰 편인데 비교적 가는 그립이에요")
                else -> {}
            }
            null -> {}
        }

        // ── 손 땀 (WET_GRIP) ──
        // HIGH 는 level 당 큰 가산, NORMAL 은 소폭 가산, LOW 는 0.
        grip.traits[GripTrait.WET_GRIP]?.let { wet ->
            when (a.sweat) {
                // A level-3 wet grip adds 36 points and counts as a primary match with the sweat
                // key.
                SweatLevel.HIGH -> contributions.addContribution(
                    wet.level * TRAIT_PER_LEVEL,
                    "땀·비가 걱정된다고 하셔서 → ${wet.phrase}",
                    key = KEY_SWEAT
                )
                // No reason here, so this never counts as a primary match or adds to covers.
                SweatLevel.NORMAL -> contributions.addContribution(
                    wet.level * NORMAL_SWEAT_PER_LEVEL, null
                )
                SweatLevel.LOW, null -> { /* 땀 비고 무가산 */ }
            }
        }

        // ── 그립 성향 ──
        val soft = grip.traits[GripTrait.SOFT_TACKY]
        val anti = grip.traits[GripTrait.ANTI_TWIST]
        val basic = grip.traits[GripTrait.COMFORT_BASIC]
        // Assigned only once, after all contributions are collected.
        var primaryMatches = 0

        when (a.feel) {
            FeelPreference.SOFT -> {
                if (soft != null) {
                    // Example: soft level 2 adds 24; an ANTI_TWIST trait of any level still costs
                    // a flat 10 with a caution.
                    contributions.addContribution(soft.level * TRAIT_PER_LEVEL,
                        "부드럽고 쫀득한 촉감을 원하셔서 → ${soft.phrase}", key = KEY_FEEL)
                }
                if (anti != null) {
                    contributions.addContribution(OPPOSITE_FEEL_PENALTY, null, primary = false,
                        caution = "부드러운 촉감을 원하셨는데 단단한 계열이에요 (${anti.phrase})")
                }
            }
            FeelPreference.MEDIUM -> {
                if (basic != null) {
                    // Example: COMFORT_BASIC level 3 adds 12.
                    contributions.addContribution(basic.level * MEDIUM_FEEL_PER_LEVEL,
                        "중간 촉감을 원하셔서 → ${basic.phrase}", key = KEY_FEEL)
                }
                // 중간을 골랐는데 극한 성향(아주 부드럽거나 아주 단단함)이면 약한 페널티.
                if ((soft?.level ?: 0) >= 3) contributions.addContribution(EXTREME_FEEL_FOR_MEDIUM_PENALTY, null, primary = false)
                // Penalties have no reason or caution, so they only lower the score.
                if ((anti?.level ?: 0) >= 3) contributions.addContribution(EXTREME_FEEL_FOR_MEDIUM_PENALTY, null, primary = false)
            }
            FeelPreference.FIRM -> {
                if (anti != null) {
                    contributions.addContribution(anti.level * TRAIT_PER_LEVEL,
                        "탄탄하고 비틀림 적은 걸 원하셔서 → ${anti.phrase}", key = KEY_FEEL)
                }
                if (soft != null) {
                    contributions.addContribution(OPPOSITE_FEEL_PENALTY, null, primary = false,
                        caution = "탄탄한 촉감을 원하셨는데 부드러운 계열이에요 (${soft.phrase})")
                }
            }
            null -> {}
        }

        // ── 두께 프로파일 ──
        val thickness = grip.thickness
        val thicknessPhrase = grip.thicknessPhrase
        when (a.thickness) {
            // THIN preference: THIN +36, STANDARD -4, MID -24, LOWER_THICK -28.
            ThicknessPreference.THIN -> when (thickness) {
                GripThickness.THIN -> contributions.addContribution(
                    TRAIT_PER_LEVEL * 3, "가늘게 원하셔서 → ${thicknessPhrase ?: "가는 그립"}", key = KEY_THICK)
                GripThickness.STANDARD -> contributions.addContribution(-TRAIT_PER_LEVEL / 3, null, primary = false)
                GripThickness.MID -> contributions.addContribution(-TRAIT_PER_LEVEL * 2, null, primary = false,
                    caution = "가늘게 원하셨는데 두께감이 있는 그립이에요")
                GripThickness.LOWER_THICK -> contributions.addContribution(-TRAIT_PER_LEVEL * 7 / 3, null, primary = false,
                    caution = "가늘게 원하셨는데 아래쪽이 두꺼운 그립이에요")
                GripThickness.UNSPECIFIED -> {} // 정보 없는 모델: 두께를 이유로 넣지도 빼지도 않음
            }
            // SLIGHTLY_THICK: MID +36, LOWER_THICK +12, STANDARD -8, THIN -28.
            ThicknessPreference.SLIGHTLY_THICK -> when (thickness) {
                GripThickness.MID -> contributions.addContribution(
                    TRAIT_PER_LEVEL * 3, "조금 두껍게 원하셔서 → ${thicknessPhrase ?: "조금 두꺼운 그립"}", key = KEY_THICK)
                GripThickness.LOWER_THICK -> contributions.addContribution(
                    TRAIT_PER_LEVEL, "조금 두껍게 원하셔서 → ${thicknessPhrase ?: "아래쪽이 두꺼운 그립"}", key = KEY_THICK)
                GripThickness.STANDARD -> contributions.addContribution(-TRAIT_PER_LEVEL * 2 / 3, null, primary = false)
                GripThickness.THIN -> contributions.addContribution(-TRAIT_PER_LEVEL * 7 / 3, null, primary = false,
                    caution = "조금 두껍게 원하셨는데 비교적 가는 그립이에요")
                GripThickness.UNSPECIFIED -> {}
            }
            // LOWER_HAND_THICK: LOWER_THICK +48, MID +8 without a reason, STANDARD -6, THIN -28.
            ThicknessPreference.LOWER_HAND_THICK -> when (thickness) {
                GripThickness.LOWER_THICK -> contributions.addContribution(
                    TRAIT_PER_LEVEL * 4, "아래손만 두껍게 원하셔서 → ${thicknessPhrase ?: "아래쪽이 두꺼운 그립"}", key = KEY_THICK)
                GripThickness.MID -> contributions.addContribution(TRAIT_PER_LEVEL * 2 / 3, null, primary = false)
                GripThickness.STANDARD -> contributions.addContribution(-TRAIT_PER_LEVEL / 2, null, primary = false)
                GripThickness.THIN -> contributions.addContribution(-TRAIT_PER_LEVEL * 7 / 3, null, primary = false,
                    caution = "아래손을 두껍게 원하셨는데 비교적 가는 그립이에요")
                GripThickness.UNSPECIFIED -> {}
            }
            // STANDARD: STANDARD +14, UNSPECIFIED +8, MID -12, LOWER_THICK -16, THIN -10; unlike
            // the other preferences, UNSPECIFIED is rewarded here.
            ThicknessPreference.STANDARD -> when (thickness) {
                GripThickness.STANDARD -> contributions.addContribution(
                    TRAIT_PER_LEVEL * 7 / 6, "표준 굵기를 원하셔서 → ${thicknessPhrase ?: "표준 사이즈"}", key = KEY_THICK)
                GripThickness.UNSPECIFIED -> contributions.addContribution(TRAIT_PER_LEVEL * 2 / 3, null, primary = false)
                GripThickness.MID -> contributions.addContribution(-TRAIT_PER_LEVEL, null, primary = false,
                    caution = "표준 굵기를 원하셨는데 조금 두꺼운 그립이에요")
                GripThickness.LOWER_THICK -> contributions.addContribution(-TRAIT_PER_LEVEL * 4 / 3, null, primary = false,
                    caution = "표준 굵기를 원하셨는데 아래쪽이 두꺼운 그립이에요")
                GripThickness.THIN -> contributions.addContribution(-TRAIT_PER_LEVEL * 5 / 6, null, primary = false,
                    caution = "표준 굵기를 원하셨는데 비교적 가는 그립이에요")
            }
            null -> {} // 미입력: 두께 규칙 중립
        }

        // ── 추가 신경쓸 점 (주요 일치로는 세지 않음) ──
        val extras = a.effectiveExtras
        if (ExtraPriority.ALIGNMENT in extras) {
            grip.traits[GripTrait.ALIGNMENT]?.let {
                contributions.addContribution(it.level * EXTRA_PER_LEVEL, "같은 위치로 잡고 싶다고 하셔서 → ${it.phrase}", primary = false, key = "ALIGNMENT")
            }
        }
        if (ExtraPriority.PATTERN_360 in extras) {
            grip.traits[GripTrait.PATTERN_360]?.let {
                contributions.addContribution(it.level * EXTRA_PER_LEVEL, "방향 상관없는 외관을 원하셔서 → ${it.phrase}", primary = false, key = "PATTERN_360")
            }
        }
        if (ExtraPriority.DESIGN in extras) {
            grip.traits[GripTrait.DESIGN]?.let {
                contributions.addContribution(it.level * EXTRA_PER_LEVEL, "디자인도 중요하다고 하셔서 → ${it.phrase}", primary = false, key = "DESIGN")
            }
        }
        if (ExtraPriority.VALUE in extras) {
            // 저렴할수록 높은 보너스(가격 역방향 선형).
            val bonus = ((VALUE_REFERENCE_PRICE - grip.price).coerceAtLeast(0) / 1000.0 * VALUE_POINTS_PER_1000_WON)
                .roundToInt()
            // 2만 원 이하 그립은 가격 자체를 이유로 보여 준다.
            val cheapReason = if (grip.price <= 20_000)
                "가성비를 원하셔서 → ${KoreanFormat.won(grip.price)}이라 부담이 적어요" else null
            // Example: a 25,000-won grip gets +8 with no reason, so it adds no reason text and no
            // covers key.
            if (bonus > 0) contributions.addContribution(bonus, cheapReason, primary = false, key = "VALUE")
        }

        // ── 합계 + 이유/주의 ──
        val total = contributions.sumOf { it.points }
        // Counts positive contributions marked primary; negative ones never count, even when
        // flagged primary.
        primaryMatches = contributions.count { it.primary && it.points > 0 }
        // Keeps at most two distinct cautions, starting with the largest penalty.
        val cautions = contributions.filter { it.points < 0 }
            .sortedBy { it.points }
            .mapNotNull { it.caution }
            .distinct()
            .take(2)
        // Only keyed contributions with positive points and a reason mark a need as covered.
        val covers = contributions.filter { it.points > 0 && it.reason != null }
            .mapNotNull { it.key }
            .toSet()
        return ScoredGrip(
            grip = grip,
            score = total,
            primaryMatches = primaryMatches,
            reasons = buildReasons(grip, a, contributions),
            catalogIndex = catalogIndex,
            cautions = cautions,
            covers = covers
        )
    }

    /**
     * One scoring step; reason feeds the shown reasons, and caution only matters when points are
     * negative.
     */
    private data class Contribution(
        val points: Int,
        val reason: String?,
        val primary: Boolean,
        val caution: String? = null,
        val key: String? = null // 2·3순위 다양성 판정용 차원 식별자(합계에는 미가산)
    )

    // primary 를 생략하면 이유가 있는 기여만 주요 일치로 본다.
    private fun MutableList<Contribution>.addContribution(
        points: Int, reason: String? = null, primary: Boolean = reason != null, caution: String? = null, key: String? = null
    ) = add(Contribution(points, reason, primary, caution, key))

    /**
     * Builds up to three reasons from the strongest positive contributions, then falls back to
     * budget fit, a grip feature and finally generic text.
     */
    private fun buildReasons(grip: Grip, a: GripAnswers, c: List<Contribution>): List<String> {
        val seenSuffixes = linkedSetOf<String>()
        val plain = mutableListOf<String>()
        /**
         * Reasons with the same text after the arrow are shown once, the higher-scoring one first.
         */
        c.filter { it.points > 0 && it.reason != null }
            .sortedByDescending { it.points }
            .forEach { contribution ->
                val text = contribution.reason!!
                // 같은 값(같은 '→ ...' 접미사)끼리만 dedupe.
                val suffix = text.substringAfter("→").trim()
                // seenSuffixes.add runs even after three reasons are kept. Later suffixes are still
                // recorded, so the feature phrase below skips them.
                if (seenSuffixes.add(suffix) && plain.size < 3) plain.add(text)
            }

        val budget = a.budget
        val within = budget?.maxPrice
        /**
         * Budget fit is added only when fewer than two answer-based reasons exist and the grip is
         * within maxPrice.
         */
        if (plain.size < 2 && budget != null && within != null && grip.price <= within) {
            plain.add("예산 ${budget.label}에 맞아요")
        }

        // 이유가 부족하면 답변과 상충하지 않는 가장 강한 비고(없으면 두께 설명)를 특징으로 덧붙인다.
        if (plain.size < 2) {
            // SMALL_HAND and traits that clash with the feel answer are excluded; among equal
            // levels the first entry in map order wins.
            val strongest = grip.traits.entries
                .filter { it.key != GripTrait.SMALL_HAND && it.key !in conflictingTraits(a) }
                .maxByOrNull { it.value.level }
            val phrase = strongest?.value?.phrase ?: grip.thicknessPhrase
            // Skipped when the phrase already appeared as a reason suffix, avoiding a repeated
            // phrase.
            if (phrase != null && phrase !in seenSuffixes) {
                plain.add("특징: $phrase")
            }
        }
        /**
         * Guarantees every grip has at least one reason.
         */
        if (plain.isEmpty()) {
            plain.add("답변을 기준으로 고른 후보예요")
        }
        return plain.take(3)
    }

    /**
     * Traits that the feel answer penalises, kept out of the feature phrase.
     */
    private fun conflictingTraits(a: GripAnswers): Set<GripTrait> = when (a.feel) {
        FeelPreference.SOFT -> setOf(GripTrait.ANTI_TWIST)
        FeelPreference.FIRM -> setOf(GripTrait.SOFT_TACKY)
        FeelPreference.MEDIUM, null -> emptySet()
    }

    /**
     * Score and tie-breaker fields used by rankAll's sort, and covers used for pick diversity.
     */
    data class ScoredGrip(
        val grip: Grip,
        val score: Int,
        val primaryMatches: Int,
        val reasons: List<String>,
        val catalogIndex: Int,
        val cautions: List<String> = emptyList(),
        val covers: Set<String> = emptySet() // 이 그립이 다루는 '문제' 식별자(그리디 다양성 판정용)
    )

    /**
     * Used as the note of a putter result that found a putter grip.
     */
    const val PUTTER_NOTE = "가격표의 퍼터 전용 그립은 이 제품 하나예요. 일반 스윙 그립은 퍼터용이 아니라서 2·3순위는 따로 없어요."
}
