package com.velnerio.feature.contract.domain

import com.velnerio.core.common.NormRect
import com.velnerio.core.scan.OcrResult
import com.velnerio.core.scan.RegionResolver
import com.velnerio.feature.contract.data.ContractField

/** 계약서 OCR 결과에서 필드별 보기 그림으로 잘라 낼 영역을 뽑아 내는 규칙. */
object ContractCrops {

    /** 줄 영역 둘레에 두는 여백. */
    const val PADDING = 0.02f

    /** 보기 영역의 최소 너비(페이지 너비 비율).  이보다 좁은 영역은 가로로 넓힌다. */
    const val MIN_WIDTH = 0.6f

    /**
     * [lineIds] 의 텍스트 줄 신원들을 아우르는 영역을 필드별로 계산한다.
     *
     * 신원 목록이 비었거나, 영역을 풀지 못했거나, 풀린 영역이 유효하지 않은 필드는 결과에서 빠진다.
     */
    fun regions(
        lineIds: Map<ContractField, List<String>>,
        ocr: OcrResult?,
    ): Map<ContractField, NormRect> {
        // Null or empty OCR gives no regions at all, even for fields that do have line ids.
        if (ocr == null || ocr.isEmpty) return emptyMap()
        return regions(lineIds) { ids -> RegionResolver.resolve(ids, null, ocr, PADDING) }
    }

    /** [resolve] 만 다른 본문 — 줄 신원을 영역으로 푸는 방식을 바꿔 끼울 수 있게 한다. */
    fun regions(
        lineIds: Map<ContractField, List<String>>,
        resolve: (List<String>) -> NormRect?,
    ): Map<ContractField, NormRect> {
        val out = mutableMapOf<ContractField, NormRect>()
        lineIds.forEach { (field, ids) ->
            if (ids.isEmpty()) return@forEach
            // A resolver that throws, returns null or returns an invalid rect drops only that
            // field; the other fields still get regions.
            val bounds = runCatching { resolve(ids) }
                .getOrNull()
                ?.takeIf { it.isValid }
                ?: return@forEach
            out[field] = widen(bounds)
        }
        return out
    }

    /** 보기 영역을 [MIN_WIDTH] 까지 넓힌다. 가로만 넓히고, 페이지 밖으로 넘어가면 안으로 되민다. */
    fun widen(rect: NormRect): NormRect {
        // Rects already at least MIN_WIDTH wide are only normalized, never narrowed.
        if (rect.width >= MIN_WIDTH) return rect.normalized()
        val half = MIN_WIDTH / 2f
        var left = rect.centerX - half
        var right = rect.centerX + half
        // The shift keeps the width at MIN_WIDTH: centerX 0.1 gives left -0.2 and right 0.4, which
        // becomes 0 to 0.6.
        if (left < 0f) {
            right -= left
            left = 0f
        }
        if (right > 1f) {
            left -= right - 1f
            right = 1f
        }
        return NormRect(left, rect.top, right, rect.bottom).normalized()
    }
}
