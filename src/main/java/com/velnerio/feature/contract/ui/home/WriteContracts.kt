package com.velnerio.feature.contract.ui.home

import android.content.Context

import com.velnerio.core.export.ExportFormat
import com.velnerio.core.export.PdfWriter
import com.velnerio.core.export.XlsxWriter
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.domain.ContractExport

import java.io.OutputStream

/** Пишет список контрактов в PDF или XLSX. */
private suspend fun writeContracts(
    stream: OutputStream,
    format: ExportFormat,
    appContext: Context,
    contracts: List<ContractRecord>,
    filterNote: String?,
) {
    // Every format other than PDF takes the XLSX branch.
    if (format == ExportFormat.PDF) {
        // filterNote goes only into the PDF (as the search condition line); it may be null, and
        // the workbook never receives it.
        PdfWriter.write(appContext, stream, ContractExport.listPdf(contracts, filterNote = filterNote))
    } else {
        XlsxWriter.write(stream, ContractExport.workbook(contracts))
    }
}

/** The export writer for the contract list, handed to the export launcher. */
fun writeContractExport(
    format: ExportFormat,
    appContext: Context,
    contracts: List<ContractRecord>,
    filterNote: String?,
): suspend (OutputStream) -> Unit = { stream -> writeContracts(stream, format, appContext, contracts, filterNote) }
