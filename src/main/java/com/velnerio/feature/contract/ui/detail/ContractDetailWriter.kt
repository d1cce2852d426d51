/*
 * Picks PDF or XLSX output for one contract record and writes it to the caller's stream.
 */
package com.velnerio.feature.contract.ui.detail

import android.content.Context

import com.velnerio.core.export.ExportFormat
import com.velnerio.core.export.PdfWriter
import com.velnerio.core.export.XlsxWriter
import com.velnerio.core.scan.ScanPipeline
import com.velnerio.feature.contract.ContractDeps
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.domain.ContractExport

import java.io.OutputStream

// Writes the contract to the stream as a PDF (optionally with the scanned image)
// or as an XLSX workbook.
internal suspend fun writeContractDocument(
    stream: OutputStream,
    fmt: ExportFormat,
    rec: ContractRecord,
    appContext: Context,
    withImage: Boolean,
    deps: ContractDeps,
) {
    // Any format other than PDF falls through to the XLSX branch.
    if (fmt == ExportFormat.PDF) {
        val img = if (withImage) rec.imagePath else null
        // The image is attached only if it was requested, the record has a path, and the resolved
        // path is an existing regular file; otherwise it is null.
        val imageFile = img?.let {
            ScanPipeline.fileForAnalysis(deps.storage, it)
        }?.takeIf { it.isFile }
        PdfWriter.write(
            appContext,
            stream,
            ContractExport.contractPdf(rec, withImage, imageFile),
        )
    } else {
        // The workbook branch ignores withImage and storage.
        XlsxWriter.write(stream, ContractExport.singleContractWorkbook(rec))
    }
}
