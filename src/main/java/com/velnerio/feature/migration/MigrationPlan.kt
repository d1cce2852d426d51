/*
 * Holds one source's whole extraction and derives per-step totals from it.
 */
package com.velnerio.feature.migration

import com.velnerio.core.server.MigrationBatch
import com.velnerio.core.server.MigrationPhoto
import com.velnerio.core.server.MigrationStep
import com.velnerio.core.server.PhoneSummary

/** 소스가 만든 추출물 전체. */
data class MigrationPlan(
    val summary: PhoneSummary,
    val photos: List<MigrationPhoto>,
    val batches: List<MigrationBatch>,
) {
    /** 단계(도메인)별 총 건수 — 사진은 장수. */
    val totals: Map<MigrationStep, Int>
        get() = buildMap {
            // Photos go in first, so a batch tagged with the photos step would overwrite this
            // count.
            put(MigrationStep.PHOTOS, photos.size)
            for ((step, batches) in batches.groupBy { it.step }) {
                // Batches sharing a step add up, e.g. counts 3 and 5 give 8.
                put(step, batches.sumOf { it.count })
            }
        }
}
