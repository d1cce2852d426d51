/*
 * Each format supplies the MIME type sent with the create-document request, the extension
 * ExportFileNames appends, and a display label.
 */
package com.velnerio.core.export

/** Exportable file formats. */
enum class ExportFormat(
    val mimeType: String,
    val extension: String,
    val label: String,
) {
    XLSX(
        mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        extension = "xlsx",
        label = "엑셀",
    ),
    PDF(
        mimeType = "application/pdf",
        extension = "pdf",
        label = "PDF",
    ),
}
