/*
 * Holds a serializable snapshot of a scan batch, with images carrying statuses and entries linked
 * to images by imageId, and recomputes the progress, failure and savable views on every read.
 */
package com.velnerio.feature.inventory.ui.scan

import kotlinx.serialization.Serializable

@Serializable
data class ScanBatch(
    val images: List<BatchImage> = emptyList(),
    val entries: List<BatchEntry> = emptyList(),
    // 항목 키 생성기 — 시작값 1.
    val nextKey: Long = 1L,
) {
    val total: Int get() = images.size
    /**
     * Any status other than WAITING or ANALYZING counts as finished, so FAILED images count too.
     */
    val finishedCount: Int get() = images.count {
        it.status != ImageStatus.WAITING && it.status != ImageStatus.ANALYZING
    }
    /**
     * True exactly when finishedCount < total; an empty batch is not running.
     */
    val running: Boolean get() = images.any {
        it.status == ImageStatus.WAITING || it.status == ImageStatus.ANALYZING
    }
    val failed: List<BatchImage> get() = images.filter { it.status == ImageStatus.FAILED }

    // 현재 처리 중(또는 직전까지 처리한) 회차 — 분석 끝난 장수 + 1.
    val progressText: String
        get() = "${minOf(finishedCount + 1, total)}/$total 분석 중"

    /**
     * Lookups scan linearly, return the first match, and return null when nothing matches.
     */
    fun image(id: Int): BatchImage? = images.firstOrNull { it.id == id }
    fun entry(key: Long): BatchEntry? = entries.firstOrNull { it.key == key }
    fun entriesOf(imageId: Int): List<BatchEntry> = entries.filter { it.imageId == imageId }

    // 완료된 장의 항목만 (실패 장은 제외).
    val savable: List<BatchEntry>
        get() = entries.filter { image(it.imageId)?.status == ImageStatus.DONE }
}
