package com.velnerio.feature.inventory

import android.app.Activity
import android.net.Uri
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.velnerio.app.FlexApplication
import com.velnerio.core.common.ScanStorage
import com.velnerio.feature.inventory.data.InventoryRepository
import com.velnerio.feature.inventory.model.InventoryCategory
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/**
 * Home/list: Home's inventory summary, then the 재고 tab: search, period filter, category chips,
 * list and calendar views, day and month.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class InventoryHomeAppTest : InventoryAppScreens() {
    @Test
    fun searchesFiltersByPeriodAndCategoryAndShowsTheCalendar() {
        runBlocking {
            repo.save(record("카스 500ml 24캔", 36_000, InventoryCategory.LIQUOR))
            repo.save(record("생수 2L 6개", 9_000, InventoryCategory.FOOD))
            repo.save(record("원두 1kg", 5_000, InventoryCategory.COFFEE, date = today.minusYears(1)))
        }
        openHome()
        await("2건 · 45,000원")
        click("재고")
        settle()
        await("카스 500ml 24캔")
        shot("inventory", "home-1-list")

        enter("품목명이나 금액으로 찾기", "카스")
        awaitGone("생수 2L 6개")
        enter("카스", "")
        await("생수 2L 6개")

        tap(InventoryCategory.COFFEE.label)
        await("원두 1kg")
        assertFalse(seen("카스 500ml 24캔"))
        tap("전체")
        await("기간을 골라 주세요")
        tap("이번 달")
        await("조건에 맞는 기록이 없어요")

        tap("달력")
        await("${today.monthValue}월 ${InventoryCategory.COFFEE.label} 입고")
        tap(InventoryCategory.LIQUOR.label)
        tap(", 오늘", substring = true)
        scrollTo("카스 500ml 24캔")
        shot("inventory", "home-2-calendar")
        tap("이전 달")
        await("${today.minusMonths(1).monthValue}월 ${InventoryCategory.LIQUOR.label} 입고")
    }
}

/** Export from the 재고 tab: the filtered list saved as XLSX through the save-as picker. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class InventoryExportAppTest : InventoryAppScreens() {
    @Test
    fun savesTheListAsXlsx() {
        runBlocking {
            repo.save(record("카스 500ml 24캔", 36_000, InventoryCategory.LIQUOR))
            repo.save(record("생수 2L 6개", 9_000, InventoryCategory.FOOD))
        }
        openInventoryTab()
        await("카스 500ml 24캔")
        tap("내보내기")
        await("입고 내역 내보내기")
        tap("로 저장하기", substring = true)
        val out = File(app.cacheDir, "inventory.xlsx").apply { writeBytes(ByteArray(0)) }
        answer(startedForResult(), Uri.fromFile(out))
        await("엑셀 파일을 저장했어요")
        val entries = ZipFile(out).use { zip -> zip.entries().toList().map { it.name } }
        assertTrue(entries.toString(), entries.any { it.startsWith("xl/worksheets/") })
    }
}

/**
 * Record detail opened from Home's recent items: edit and save, revert, the scan viewer,
 * re-analyse through the LLM stand-in, delete.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class InventoryDetailAppTest : InventoryAppScreens() {
    @Test
    fun editsSavesRevertsReanalysesAndDeletes() {
        val scan = ScanStorage(app).newScanFile(InventoryRepository.SCAN_CATEGORY)
            .also { photo("d.jpg").copyTo(it, overwrite = true) }
        val id = runBlocking { repo.save(record("카스 500ml 24캔", 36_000, InventoryCategory.LIQUOR, image = scan.absolutePath)) }
        openHome(claude = true)
        tap("카스 500ml 24캔")
        await("더 보기")

        tap("카테고리")
        tap(InventoryCategory.FOOD.label)
        awaitGone(InventoryCategory.FOOD.description)
        tap("품목 추가")
        enter("예) 카스 500ml 24캔", "생수 2L 6개")
        tap("확인")
        awaitGone("이름과 크기, 수량을 함께 적어요")
        tap("금액")
        enter("36,000", "15000")
        tap("확인")
        awaitGone("부가세를 포함한 최종 합계")
        tap("저장")
        until("edits saved") {
            runBlocking { repo.getRecord(id) }?.let {
                it.totalAmount == 15_000L && it.category == InventoryCategory.FOOD && "생수 2L 6개" in it.itemsText
            } == true
        }

        tap("금액")
        enter("15,000", "20000")
        tap("확인")
        awaitGone("부가세를 포함한 최종 합계")
        await("20,000원")
        tap("되돌리기")
        await("15,000원")
        awaitGone("되돌리기")

        tap("더 보기")
        tap("스캔 크게 보기")
        await("갤러리에 저장")
        back()
        await("더 보기")

        tap("더 보기")
        tap("다시 분석")
        await("새 분석 결과", timeoutMillis = 60_000)
        shot("inventory", "detail-reanalysed")
        tap("저장")
        if (seen("그대로 저장")) tap("그대로 저장")
        until("analysis saved") { runBlocking { repo.getRecord(id) }?.aiProvider != null }

        tap("더 보기")
        tap("삭제")
        await("이 기록을 삭제할까요?")
        tap("삭제")
        until("record deleted") { runBlocking { repo.getRecord(id) } == null }
    }
}

/**
 * Scan intake: 추가 → gallery (two photos the test makes), then 사진 추가 → files (a third); AI
 * through the LLM stand-in → review: an entry edited and an item moved to another category → save all.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class InventoryScanAppTest : InventoryAppScreens() {
    @Test
    fun galleryPhotosAreReadReviewedAndSaved() {
        openInventoryTab(claude = true)
        tap("추가")
        tap("갤러리에서 가져오기")
        answer(startedForResult(), Uri.fromFile(photo("s1.jpg")), Uri.fromFile(photo("s2.jpg")))
        await("모두 저장 (2건)", timeoutMillis = 60_000)
        tap("사진 추가")
        tap("파일에서 가져오기")
        answer(startedForResult(), Uri.fromFile(photo("s3.jpg")))
        await("모두 저장 (3건)", timeoutMillis = 60_000)
        settle()
        shot("inventory", "scan-review")

        // One entry opened, two items typed in, one of them moved to another category.
        tap("품목 없음")
        for (line in listOf("카스 500ml 24캔", "생수 2L 6개")) {
            tap("품목 추가")
            enter("예) 카스 500ml 24캔", line)
            tap("확인")
            awaitGone("이름과 크기, 수량을 함께 적어요")
        }
        tap("다른 카테고리로 옮기기")
        tap("생수 2L 6개")
        tap(InventoryCategory.FOOD.label)
        tap("1개 옮기기")
        back()
        await("모두 저장 (4건)")

        tap("모두 저장 (", substring = true)
        if (seen("비어 있는 항목이 있어요")) tap("모두 저장")
        until("records saved") { runBlocking { repo.observeRecords().first() }.size == 4 }
        val saved = runBlocking { repo.observeRecords().first() }
        assertTrue(saved.toString(), saved.any { it.category == InventoryCategory.FOOD && it.itemsText == "생수 2L 6개" })
        assertTrue(saved.toString(), saved.any { it.itemsText == "카스 500ml 24캔" })
        await("품목명이나 금액으로 찾기")
    }
}

/** Stock from the list's stock card: add, edit, search, delete, then back to the records. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class InventoryStockAppTest : InventoryAppScreens() {
    @Test
    fun addsEditsDeletesAndJumpsToRecords() {
        runBlocking { repo.save(record("카스 500ml 24캔", 36_000, InventoryCategory.LIQUOR)) }
        openInventoryTab()
        tap("현재 재고")
        await("재고 현황")
        await("카스 500ml")

        tap("추가")
        enter("이름", "생수 2L")
        tap("하나 더하기")
        tap("병")
        tap("저장")
        until("stock added") { runBlocking { repo.stock() }.any { it.name == "생수 2L" && it.quantity == 2.0 && it.unit == "병" } }
        awaitGone("재고 추가")

        tap("생수 2L")
        await("재고 고치기")
        tap("하나 더하기")
        tap("저장")
        until("stock edited") { runBlocking { repo.stock() }.any { it.name == "생수 2L" && it.quantity == 3.0 } }
        awaitGone("재고 고치기")

        enter("품목 이름으로 찾기", "생수")
        awaitGone("카스 500ml")
        enter("생수", "")

        tap("카스 500ml")
        tap("재고에서 삭제")
        await("이 품목을 재고에서 뺄까요?")
        tap("삭제")
        until("stock deleted") { runBlocking { repo.stock() }.none { it.name == "카스 500ml" } }

        tap("입고 기록 보기")
        await("품목명이나 금액으로 찾기")
    }
}

/**
 * Scan intake by camera: 추가 → 카메라로 스캔 → the tips with "skip next time" → the document
 * scanner (stand-in pages the test makes) → AI through the LLM stand-in → save; then an intake
 * discarded.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FlexApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class InventoryCameraAppTest : InventoryAppScreens() {
    @Test
    fun cameraScanAfterTheTipsIsSaved() {
        openInventoryTab(claude = true)
        tap("추가")
        tap("카메라로 스캔")
        await("거래명세서를 스캔할게요")
        tap("다음부터는 바로 스캔할게요")
        GmsDocumentScanning.pages = listOf(Uri.fromFile(photo("c1.jpg")))
        tap("스캔 시작")
        val activity = controller!!.get()
        until("the scanner started") { shadowOf(activity).lastIntentSenderRequest != null }
        shadowOf(activity).callOnActivityResult(
            shadowOf(activity).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, GmsDocumentScanning.resultIntent(),
        )
        await("입고 내용 확인", timeoutMillis = 60_000)
        tap("저장")
        if (seen("비어 있는 항목이 있어요")) tap("그대로 저장")
        until("record saved") { runBlocking { repo.observeRecords().first() }.size == 1 }
        val feature = app.container.features.filterIsInstance<InventoryFeature>().single()
        assertTrue(offMain { feature.skipScanTipsFlow().first() })

        // The saved record opens; back to the list, then a second intake, discarded: its photo
        // goes and nothing more is saved.
        await("AI로 읽음")
        back()
        awaitGone("AI로 읽음")
        val scans = { ScanStorage(app).scansRoot.walk().filter { it.isFile }.map { it.name }.sorted().toList() }
        val kept = scans()
        tap("추가")
        tap("갤러리에서 가져오기")
        answer(startedForResult(), Uri.fromFile(photo("c2.jpg")))
        await("입고 내용 확인", timeoutMillis = 60_000)
        back()
        tap("삭제하고 나가기")
        await("품목명이나 금액으로 찾기")
        until("scan discarded: ${scans()} vs $kept") { scans() == kept }
        assertEquals(1, runBlocking { repo.observeRecords().first() }.size)
    }
}
