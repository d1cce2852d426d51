package com.velnerio.core.export

/**
 * PDF 문서 명세. [PdfWriter] 가 렌더링한다.
 *
 * @param footer 푸터 문구. 기본 "FLEX HELPER".
 */
data class PdfDocumentSpec(
    val title: String,
    val subtitle: String? = null,
    val blocks: List<PdfBlock>,
    val footer: String = "FLEX HELPER",
)
