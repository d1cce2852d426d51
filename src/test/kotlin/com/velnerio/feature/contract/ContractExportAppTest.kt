package com.velnerio.feature.contract

import android.content.Intent
import android.net.Uri
import com.velnerio.app.FlexApplication
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Exporting the contract list from the app as a workbook, saved where the system "save as" prompt
 * points. (PDF needs the platform's PdfDocument, which Robolectric does not provide.)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ContractExportAppTest : ContractAppScreens() {

    @Test
    fun contractListIsSavedAsAWorkbook() {
        seedContracts()
        openTab("계약서")
        waitFor("김민준")

        tap("내보내기")
        await("회원·계약 내보내기")
        tap("엑셀")
        shot("contract", "export-1-sheet")
        tap("엑셀로 저장하기")

        val request = startedForResult()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        val document = Uri.parse("content://documents/contracts.xlsx")
        val bytes = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(document, bytes)
        answer(request, document)
        await("엑셀 파일을 저장했어요")

        val entries = ZipInputStream(bytes.toByteArray().inputStream()).use { zip ->
            generateSequence { zip.nextEntry?.let { it.name to zip.readBytes().decodeToString() } }.toMap()
        }
        // The contract sheet and the member sheet, with the contracts' names.
        assertTrue(entries.keys.toString(), "xl/worksheets/sheet2.xml" in entries)
        assertTrue(entries.values.any { "김민준" in it } && entries.values.any { "홍길동" in it })
    }
}
