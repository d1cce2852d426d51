package com.velnerio.core.export

import java.io.File

/**
 * PDF 본문 블록.
 */
sealed interface PdfBlock {
    /**
     * These are data classes, so blocks with equal contents compare equal.
     */
    data class Heading(val text: String) : PdfBlock
    data class Paragraph(val text: String) : PdfBlock
    data class KeyValues(val pairs: List<Pair<String, String>>) : PdfBlock
    data class Table(val table: PdfTable) : PdfBlock

    /**
     * 스캔 사진 한 장과 선택적인 캡션. 비트맵 대신 파일을 실어 나르고, 출력할 때
     * 한 장씩 디코드한다.
     */
    data class Image(val file: File, val caption: String? = null, val maxHeightPt: Float = 420f) : PdfBlock

    /** 다음 블록을 새 페이지에서 시작한다. */
    data object PageBreak : PdfBlock
}
