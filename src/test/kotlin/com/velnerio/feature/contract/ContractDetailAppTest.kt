package com.velnerio.feature.contract

import android.content.Intent
import android.net.Uri
import com.velnerio.app.FlexApplication
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Contract detail from the 계약서 tab: edit and revert, edit and save, export this contract as a workbook, delete. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ContractDetailAppTest : ContractAppScreens() {

    @Test
    fun contractIsEditedRevertedSavedExportedAndDeleted() {
        val id = seedContracts().last()
        openTab("계약서")
        tap("김민준")
        await("계약 내용")
        editName("김민준", "김민준3")
        tap("되돌리기")
        until("reverted") { !seen("김민준3") && !seen("되돌리기") }
        editName("김민준", "김민준2")
        tap("저장")
        until("saved") { runBlocking { contracts.get(id) }?.name == "김민준2" }
        assertTrue(runBlocking { contracts.get(id) }!!.edited)
        shot("contract", "detail-1-saved")

        tap("내보내기")
        await("계약서 내보내기")
        tap("엑셀")
        tap("엑셀로 저장하기")
        val request = startedForResult()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        val document = Uri.parse("content://documents/contract.xlsx")
        val bytes = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(document, bytes)
        answer(request, document)
        await("엑셀 파일을 저장했어요")
        val sheets = ZipInputStream(bytes.toByteArray().inputStream()).use { zip ->
            generateSequence { zip.nextEntry?.let { zip.readBytes().decodeToString() } }.toList()
        }
        assertTrue(sheets.any { "김민준2" in it })

        tap("계약서 삭제")
        await("계약서를 삭제할까요?")
        tap("삭제하기")
        until("deleted") { runBlocking { contracts.get(id) } == null }
        await("홍길동")
        shot("contract", "detail-2-deleted")
    }

    private fun editName(from: String, to: String) {
        tap("이름")
        await("이름 수정")
        enter(from, to)
        tap("확인")
        await(to)
    }
}
