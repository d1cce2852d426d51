/*
 * Ranked grip with its score and reasons; rankLabel turns rank 2 into "2순위".
 */
package com.velnerio.feature.grip.domain

/** UI 표시용 추천 그립 카드. */
data class RankedGrip(
    val rank: Int,
    val grip: Grip,
    val score: Int,
    val reasons: List<String>,
    val overBudget: Boolean = false,
    val cautions: List<String> = emptyList(),
) {
    val rankLabel: String get() = "${rank}순위"
}
