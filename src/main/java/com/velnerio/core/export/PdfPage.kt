package com.velnerio.core.export

/** 페이지 치수·여백. */
internal object PdfPage {
    /**
     * A4 in points.
     */
    const val WIDTH = 595
    const val HEIGHT = 842
    const val MARGIN = 40f
    const val LEFT = MARGIN
    const val RIGHT = (WIDTH - MARGIN)
    const val CONTENT_WIDTH = (RIGHT - LEFT)
    /**
     * 776, 14 above the footer rule; later pages get 776 - 66 = 710 of body height.
     */
    const val CONTENT_BOTTOM = (HEIGHT - 66f)   // 푸터 위 안전선
    const val FOOTER_RULE_Y = 790f
    const val FOOTER_BASELINE = 805f
    const val RUNNING_HEADER_HEIGHT = 26f

    /** 2페이지 이후 한 페이지의 본문 가용 높이. */
    val fullPageHeight: Float get() = CONTENT_BOTTOM - contentTop(1)

    /** 첫 페이지(인덱스 0)는 여백에서, 이후 페이지는 러닝 헤더 아래에서 본문을 시작한다. */
    fun contentTop(pageIndex: Int): Float =
        if (pageIndex == 0) MARGIN else MARGIN + RUNNING_HEADER_HEIGHT
}
