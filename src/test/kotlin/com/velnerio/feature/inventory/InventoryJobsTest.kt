package com.velnerio.feature.inventory

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.velnerio.core.ai.createAiService
import com.velnerio.core.common.ScanStorage
import com.velnerio.core.export.PdfBlock
import com.velnerio.core.server.MigrationIds
import com.velnerio.feature.inventory.assistant.InventoryAssistant
import com.velnerio.feature.inventory.assistant.RepositoryAssistantStore
import com.velnerio.feature.inventory.data.InventoryDatabase
import com.velnerio.feature.inventory.data.InventoryRepository
import com.velnerio.feature.inventory.export.InventoryExport
import com.velnerio.feature.inventory.migration.InventoryMigrationSource
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.server.CachedRecord
import com.velnerio.feature.inventory.server.InventoryCacheDatabase
import com.velnerio.feature.inventory.server.RoomInventoryLocal
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import androidx.room.Room
import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.DefaultServerClient
import com.velnerio.core.server.InMemoryTokenVault
import com.velnerio.core.server.ServerApi
import com.velnerio.core.server.SessionManager
import com.velnerio.core.server.model.DeviceInfo
import com.velnerio.core.server.platform.AndroidServerHttp
import com.velnerio.feature.inventory.server.NetworkFlushWatcher
import com.velnerio.feature.inventory.server.ServerInventoryStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import com.velnerio.feature.inventory.model.PeriodFilter
import com.velnerio.feature.inventory.ui.list.InventoryListViewModel
import kotlinx.coroutines.flow.flowOf
import stubs.keystore.PhoneKeystore
import stubs.server.ShopServer

/**
 * The inventory jobs no MainActivity test walks (home summary and recent, assistant tools, migration
 * source, Room migrations, the offline outbox) and the rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InventoryJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var repo: InventoryRepository
    private val today = LocalDate.now()

    @Before
    fun setUp() {
        PhoneKeystore.install()
        // The database is a process-wide singleton; each test starts from a fresh file.
        InventoryDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        app.deleteDatabase(InventoryDatabase.FILE_NAME)
        repo = InventoryRepository(InventoryDatabase.get(app), ScanStorage(app))
    }

    private fun record(items: String, amount: Long?, date: LocalDate = today, image: String = "", category: InventoryCategory = InventoryCategory.LIQUOR, createdAt: Long = System.currentTimeMillis()) =
        InventoryRecord(date = date, totalAmount = amount, itemsText = items, category = category, imagePath = image, createdAt = createdAt, updatedAt = createdAt)

    private fun save(vararg records: InventoryRecord): List<Long> = runBlocking { records.map { repo.save(it) } }

    private fun awaitMain(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < until) ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        assertTrue("timed out", done())
    }

    @Test
    fun pdfCarriesScansOnlyWhenPhotosAreAsked() = runBlocking {
        val scan = ScanStorage(app).newScanFile(InventoryRepository.SCAN_CATEGORY).apply { writeText("jpeg") }
        save(record("카스 500ml 24캔", 36_000, image = scan.absolutePath), record("생수 2L 6개", 9_000))
        val records = repo.observeRecords().first()
        // PdfWriter draws through android.graphics.pdf, which Robolectric does not render; the
        // spec it is given carries the scans only when photos are asked for.
        val withScans = InventoryExport.pdfSpec(records, "이번 달", true, today, imageFile = { File(it).takeIf(File::isFile) })
        val without = InventoryExport.pdfSpec(records, "이번 달", false, today, imageFile = { File(it).takeIf(File::isFile) })
        assertEquals(1, withScans.blocks.count { it is PdfBlock.Image })
        assertEquals(0, without.blocks.count { it is PdfBlock.Image })
    }

    @Test
    fun homeSummaryCountsThisMonthAndRecentIsNewestFirst() = runBlocking {
        val feature = InventoryFeature(app, createAiService(app), ScanStorage(app))
        // The older record is saved last, so a list cut before sorting would show it.
        save(record("카스 500ml 24캔", 36_000, createdAt = 2_000), record("생수 2L 6개", 9_000, date = today.minusYears(1), createdAt = 1_000))
        assertEquals("이번 달 1건 · 36,000원", feature.summary().first())
        val recent = feature.recent(1).first()
        assertEquals(1, recent.size)
        assertEquals(today, recent.single().date)
    }

    @Test
    fun assistantAddsStockAndFindsIt() = runBlocking {
        val assistant = InventoryAssistant(RepositoryAssistantStore(repo), today = { today })
        val add = assistant.tools.first { it.name == "add_stock" }
        add.run(buildJsonObject {
            putJsonArray("items") { addJsonObject { put("name", "카스 500ml"); put("quantity", 24); put("unit", "캔"); put("category", "술") } }
        })
        assertEquals(24.0, repo.stock().single { it.name == "카스 500ml" }.quantity, 0.0)
        val found = assistant.tools.first { it.name == "search_stock" }.run(buildJsonObject { put("keyword", "카스") })
        assertTrue(found.data.toString(), found.data.toString().contains("카스 500ml"))
        val records = assistant.tools.first { it.name == "search_inventory" }.run(buildJsonObject { put("keyword", "카스") })
        assertTrue(records.data.toString(), records.data.toString().contains("카스"))
    }

    @Test
    fun migrationSourceReadsTheLocalDatabase() = runBlocking {
        save(record("카스 500ml 24캔", 36_000), record("생수 2L 6개", 9_000))
        val payload = InventoryMigrationSource(app.getDatabasePath(InventoryDatabase.FILE_NAME), ScanStorage(app).scansRoot)
            .read(MigrationIds("install-1"))
        assertEquals(2L, payload.summary.inventoryRecords)
        assertEquals(45_000L, payload.summary.inventoryAmount)
        assertTrue(payload.batches.any { it.path == "/stock" && it.body.contains("카스 500ml") })
    }

    @Test
    fun roomMigratesVersion1AndSeedsStock() = runBlocking {
        InventoryDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        app.deleteDatabase(InventoryDatabase.FILE_NAME)
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(InventoryDatabase.FILE_NAME).apply { parentFile?.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE `inventory_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` TEXT, `totalAmount` INTEGER, `memo` TEXT NOT NULL, `imagePath` TEXT NOT NULL, `dateRegion` TEXT, `amountRegion` TEXT, `itemsRegion` TEXT, `aiProvider` TEXT, `aiModel` TEXT, `rawAiJson` TEXT, `edited` INTEGER NOT NULL, `needsReview` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
            db.execSQL("CREATE INDEX `index_inventory_records_date` ON `inventory_records` (`date`)")
            db.execSQL("CREATE INDEX `index_inventory_records_createdAt` ON `inventory_records` (`createdAt`)")
            db.execSQL("CREATE TABLE `inventory_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `recordId` INTEGER NOT NULL, `position` INTEGER NOT NULL, `name` TEXT NOT NULL, `quantity` REAL, `unit` TEXT NOT NULL)")
            db.execSQL("INSERT INTO inventory_records VALUES (1, '$today', 36000, '', '', NULL, NULL, NULL, NULL, NULL, NULL, 0, '[]', 1000, 1000)")
            db.execSQL("INSERT INTO inventory_items VALUES (1, 1, 0, '카스 500ml', 24, '캔')")
            db.version = 1
        }
        val migrated = InventoryRepository(InventoryDatabase.get(app), ScanStorage(app))
        assertEquals("카스 500ml 24캔", migrated.getRecord(1)?.itemsText)
        assertEquals(1, migrated.stock().size)
    }

    @Test
    fun serverModeQueuesOfflineFlushesWhenTheNetworkReturnsAndSyncs() {
        val base = ShopServer.start()
        ShopServer.reset()
        val port = Uri.parse(base).port
        val http = AndroidServerHttp.create()
        val api = ServerApi(base, http)
        val session = SessionManager(api, InMemoryTokenVault())
        offMain {
            AuthRepository(api, session, DeviceInfo(name = "test", platform = "android"))
                .setup(ShopServer.setupCode, "owner", "pass-word-1", "사장", "01012345678", "1980-01-01")
        }
        val client = DefaultServerClient(base, session, http)
        app.deleteDatabase(InventoryCacheDatabase.FILE_NAME)
        val local = RoomInventoryLocal(InventoryCacheDatabase.create(app))
        // Offline (nothing listens on port 1): the record is kept locally and counted as unsent.
        val offline = ServerInventoryStore(DefaultServerClient(base.replace(":$port", ":1"), session, http), null, local, autoSyncEnabled = false)
        offMain { offline.save(record("카스 500ml 24캔", 36_000)) }
        assertEquals(1, offMain { offline.observeUnsent().first() })
        // The network comes back: the watcher flushes the outbox.
        val store = ServerInventoryStore(client, null, local, autoSyncEnabled = false)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        NetworkFlushWatcher(scope, store.observeUnsent(), { flowOf(Unit) }, { store.flushOutbox() }, settleMillis = 0).start()
        val until = System.currentTimeMillis() + 15_000
        while (offMain { store.observeUnsent().first() } > 0 && System.currentTimeMillis() < until) Thread.sleep(50)
        scope.cancel()
        assertEquals(0, offMain { store.observeUnsent().first() })
        // Another device's cache pulls the record and its stock back through /sync.
        val other = ServerInventoryStore(
            client, null, RoomInventoryLocal(Room.inMemoryDatabaseBuilder(app, InventoryCacheDatabase::class.java).build()),
            autoSyncEnabled = false,
        )
        offMain { other.sync() }
        assertEquals("카스 500ml 24캔", offMain { other.observeRecords().first() }.single().itemsText)
        assertEquals(24.0, offMain { other.stock() }.single().quantity, 0.0)
        // Two edits in a row of the synced record: the first shows at once, and the second is sent
        // with the version the server gave back, not refused as a conflict. The JDK's
        // HttpURLConnection refuses PATCH, which a phone's sends, so these go through the CIO engine.
        val editing = ServerInventoryStore(DefaultServerClient(base, session, HttpClient(CIO) { expectSuccess = false }), null, local, autoSyncEnabled = false)
        val synced = offMain { editing.observeRecords().first() }.single()
        offMain { editing.save(synced.copy(itemsText = "카스 500ml 12캔")) }
        val edited = offMain { editing.observeRecords().first() }.single()
        assertEquals("카스 500ml 12캔", edited.itemsText)
        offMain { editing.save(edited.copy(itemsText = "카스 500ml 6캔")) }
        assertEquals("카스 500ml 6캔", offMain { editing.observeRecords().first() }.single().itemsText)
        ShopServer.stop()
    }

    // ── rules ─────────────────────────────────────────────────────────

    @Test
    fun deletingOneRecordKeepsAScanAnotherRecordStillUses() = runBlocking {
        val scan = ScanStorage(app).newScanFile(InventoryRepository.SCAN_CATEGORY).apply { writeText("jpeg") }
        val (first, second) = save(record("카스 500ml 24캔", 1, image = scan.absolutePath), record("소주 20병", 2, image = scan.absolutePath))
        repo.delete(repo.getRecord(first)!!)
        assertTrue(scan.exists())
        repo.delete(repo.getRecord(second)!!)
        assertFalse(scan.exists())
    }

    @Test
    fun theSameStockLineInTwoRecordsAddsUpInOneRow() = runBlocking {
        save(record("카스 500ml 24캔", 1), record("카스 500ml 24캔", 2))
        val stock = repo.stock()
        assertEquals(stock.toString(), 1, stock.size)
        assertEquals(48.0, stock.single().quantity, 0.0)
        assertEquals(2, repo.observeMonthTotals(YearMonth.from(today)).first().count)
    }

    @Test
    fun theAllChipCountsRecordsOfThePeriodOnly() {
        save(record("카스 500ml 24캔", 1), record("소주 20병", 2, date = today.minusYears(2)))
        val vm = InventoryListViewModel(SavedStateHandle(), repo, createAiService(app))
        vm.onPeriodChange(PeriodFilter.ThisMonth)
        val job = CoroutineScope(Dispatchers.Main).launch { vm.state.collect {} }
        awaitMain { !vm.state.value.loading && vm.state.value.period == PeriodFilter.ThisMonth }
        assertEquals(1, vm.state.value.countOf(null))
        assertEquals(2, vm.state.value.totalCount)
        job.cancel()
    }

    @Test
    fun pendingOutboxRowsCountAsUnsent() = runBlocking {
        app.deleteDatabase(InventoryCacheDatabase.FILE_NAME)
        val local = RoomInventoryLocal(InventoryCacheDatabase.create(app))
        val row = CachedRecord(
            serverId = "r1", date = null, category = "LIQUOR", totalAmount = null, memo = "", itemsText = "카스 1캔",
            linesJson = "[]", photoId = null, regionsJson = null, aiModel = null, edited = false,
            createdAt = 1, updatedAt = 1, createdByName = null, version = 0, seq = 0, state = "pending",
        )
        local.insertRecord(row)
        assertEquals(1, local.observeUnsent().first())
        local.insertRecord(row.copy(serverId = "r2", state = "synced"))
        assertEquals(1, local.observeUnsent().first())
    }

    /** Runs [block] off the main thread while the test thread drives the main looper. */
    private fun <T> offMain(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.Default).async { block() }
        val until = System.currentTimeMillis() + 15_000
        while (!result.isCompleted && System.currentTimeMillis() < until) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        return runBlocking { result.await() }
    }
}
