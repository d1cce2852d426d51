package com.velnerio.core.export

/**
 * 페이지 분할·이미지 비율의 순수 규칙. Android 의존 없음.
 */
object PdfLayoutRules {

    /** 제목 블록에 최소 이만큼은 이어 놓일 때만 본문 페이지에서 제목을 연다. */
    const val HEADING_DEFAULT_KEEP = 64f
    const val HEADING_GAP = 10f

    /**
     * 제목을 현재 페이지에서 열 수 있는지. 모자라면 새 페이지에서 열어야 한다 —
     * 제목이 페이지 최하단에 고아로 남으면 안 되기 때문이다.
     *
     * keep 은 기본 [HEADING_DEFAULT_KEEP] 이며, 직후 블록 첫 조각까지 포함한 높이가
     * 한 페이지 이하이면 그 높이까지 함께 잰다.
     */
    fun headingNeedsNewPage(
        headingHeight: Float,
        nextOpening: Float?,
        remaining: Float,
        fullPageHeight: Float,
    ): Boolean {
        // E.g. a 20-high heading needs 84 free; with 80 remaining it moves to a new page.
        var keepHeight = HEADING_DEFAULT_KEEP + headingHeight
        if (nextOpening != null) {
            val precise = headingHeight + HEADING_GAP + nextOpening
            // A taller opening would split on any page, so only the default keep applies then.
            if (precise <= fullPageHeight) keepHeight = maxOf(keepHeight, precise)
        }
        return keepHeight > remaining
    }

    /** 이미지 수에 따른 DPI. 이미지가 많을수록 단계적으로 낮춘다. */
    fun imageDpi(imageCount: Int): Float = when {
        imageCount <= 6 -> 160f
        imageCount <= 20 -> 130f
        imageCount <= 60 -> 110f
        imageCount <= 150 -> 90f
        else -> 72f
    }

    /** 이미지가 6장 이하일 때만 컬러를 그대로 유지한다. */
    fun imageFullColor(imageCount: Int): Boolean = imageCount <= 6
}
