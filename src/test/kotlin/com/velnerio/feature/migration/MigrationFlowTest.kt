package com.velnerio.feature.migration

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.velnerio.core.ai.createAiService
import com.velnerio.core.common.ScanStorage
import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.DefaultServerClient
import com.velnerio.core.server.InMemoryTokenVault
import com.velnerio.core.server.MigrationIds
import com.velnerio.core.server.ServerApi
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.SessionManager
import com.velnerio.core.server.model.DeviceInfo
import com.velnerio.core.server.platform.AndroidServerHttp
import com.velnerio.core.server.platform.androidMediaClient
import com.velnerio.feature.contract.ContractFeature
import com.velnerio.feature.contract.data.ContractDatabase
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.ContractRepository
import java.io.File
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.keystore.PhoneKeystore
import stubs.server.ShopServer

/**
 * The migration's warning branch against the stand-in shop server (the whole migration is walked
 * from MainActivity in MigrationAppTest).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MigrationFlowTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var base: String
    private lateinit var session: SessionManager

    @Before
    fun setUp() = runBlocking {
        base = ShopServer.start()
        ShopServer.reset()
        ShopServer.addUser("boss01", "pass-word-2", "박사장", listOf("member", "admin"))
        val api = ServerApi(base, AndroidServerHttp.create())
        session = SessionManager(api, InMemoryTokenVault()).apply { load() }
        assertTrue(AuthRepository(api, session, DeviceInfo(name = "t", platform = "android")).login("boss01", "pass-word-2") is ServerResult.Ok)
    }

    private fun client(url: String = base) = DefaultServerClient(url, session, AndroidServerHttp.create())

    private fun awaitMain(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < until) ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        assertTrue("timed out", done())
    }

    /** This phone's contract feature over a fresh contracts.db holding [records]. */
    private fun phone(vararg records: ContractRecord): ContractFeature {
        PhoneKeystore.install()
        // The database is a process-wide singleton; each test starts from a fresh file.
        ContractDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        app.deleteDatabase(ContractDatabase.FILE_NAME)
        val local = ContractFeature(app, createAiService(app), ScanStorage(app))
        val repository = ContractRepository(ContractDatabase.get(app).contractDao(), ScanStorage(app))
        runBlocking { records.forEach { repository.insert(it) } }
        return local
    }

    /** The migration flow over this phone's contracts.db, as MigrationFeature builds it. */
    private fun migration(): MigrationViewModel {
        val local = phone(
            ContractRecord(name = "홍길동", phone = "01012345678", amount = 300_000, contractDate = LocalDate.of(2026, 11, 3)),
            ContractRecord(name = "홍길동", phone = "01012345678", amount = 200_000, contractDate = LocalDate.of(2026, 12, 1)),
        )
        val server = client()
        val runner = MigrationRunner(server, androidMediaClient(app, server), listOf(local.migrationSource), "install-1", PrefsProgressStore(app))
        return MigrationViewModel(runner)
    }

    @Test
    fun serverThatAlreadyHoldsRecordsStopsForAWarningFirst() {
        runBlocking {
            assertTrue(client().request("POST", "/contracts", body = """{"id":"c-old","name":"기존 회원","phone":"01000000000"}""", decode = { it }) is ServerResult.Ok)
        }
        val vm = migration()
        awaitMain { vm.state.value is MigrationUi.Intro }
        vm.start()
        awaitMain { (vm.state.value as? MigrationUi.Intro)?.serverWarning != null }
        assertEquals(1L, (vm.state.value as MigrationUi.Intro).serverWarning!!.contracts)

        vm.continueAnyway()
        awaitMain { vm.state.value is MigrationUi.Compare }
    }

    @Test
    fun scansOfOneNameInTwoFoldersOutsideTheScansRootStayTwoPhotos() {
        val scans = listOf("a", "b").map { folder ->
            File(app.cacheDir, "$folder/scan.jpg").apply { parentFile!!.mkdirs(); writeBytes(folder.toByteArray()) }
        }
        val local = phone(*scans.map { ContractRecord(name = "홍길동", phone = "01012345678", imagePath = it.path) }.toTypedArray())
        val payload = runBlocking { local.migrationSource.read(MigrationIds("install-1")) }
        assertEquals(scans.map { it.path }.toSet(), payload.photos.map { it.original.path }.toSet())
    }
}
