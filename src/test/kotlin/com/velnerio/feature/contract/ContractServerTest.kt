package com.velnerio.feature.contract

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.DefaultServerClient
import com.velnerio.core.server.InMemoryTokenVault
import com.velnerio.core.server.ServerApi
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.SessionManager
import com.velnerio.core.server.model.DeviceInfo
import com.velnerio.core.server.platform.AndroidServerHttp
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.ContractRepository
import com.velnerio.feature.contract.data.ContractSyncState
import com.velnerio.feature.contract.server.FileContractOutbox
import com.velnerio.feature.contract.server.ServerContractStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ShopServer

/** Server mode against the stand-in shop server: ServerContractStore with its file outbox. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContractServerTest {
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

    private fun serverContracts(): String = runBlocking {
        (client().request("GET", "/contracts", decode = { it }) as ServerResult.Ok).value
    }

    @Test
    fun offlineSaveWaitsInFileOutboxAndIsSentLater() = runBlocking {
        val outboxDir = File(app.filesDir, "server_outbox/contracts").apply { deleteRecursively() }
        val offline = ServerContractStore(client("http://127.0.0.1:1"), null, autoLoadEnabled = false, outbox = FileContractOutbox(outboxDir))
        val before = System.currentTimeMillis()
        val id = offline.insert(ContractRecord(name = "오프라인", phone = "01011112222", amount = 100_000))
        val pending = offline.get(id)!!
        assertEquals(ContractSyncState.SENDING, pending.syncState)
        // Timestamps are wall-clock time, not time since boot.
        assertTrue(pending.createdAt >= before)
        assertEquals(1, outboxDir.listFiles()!!.count { it.name.endsWith(".json") })
        assertTrue(!serverContracts().contains("오프라인"))

        val online = ServerContractStore(client(), null, autoLoadEnabled = false, outbox = FileContractOutbox(outboxDir))
        online.refresh()
        assertEquals(0, online.flushPending())
        assertTrue(serverContracts().contains("오프라인"))
        assertEquals(0, outboxDir.listFiles()!!.count { it.name.endsWith(".json") })
        assertEquals(null, online.getAll().single().syncState)
    }

    @Test
    fun deletingAContractTheServerNoLongerHasRemovesItLocally() = runBlocking {
        val store = ServerContractStore(client(), null, autoLoadEnabled = false)
        val id = store.insert(ContractRecord(name = "사라질", phone = "01033334444"))
        store.load()
        val record = store.get(id)!!
        // Another phone deletes it on the server first.
        val other = ServerContractStore(client(), null, autoLoadEnabled = false)
        other.delete(other.getAll().single())

        store.delete(record)
        assertEquals(null, store.get(id))
        // The store's own recent save does not bring it back on the next listing.
        store.load()
        assertEquals(null, store.get(id))
    }

    @Test
    fun aSaveBeforeTheFirstListingStillListsWhatTheServerHolds() = runBlocking {
        ServerContractStore(client(), null, autoLoadEnabled = false).insert(ContractRecord(name = "먼저", phone = "01055556666"))
        val store = ServerContractStore(client(), null, autoLoadEnabled = false)
        store.insert(ContractRecord(name = "나중", phone = "01077778888"))
        assertEquals(setOf("먼저", "나중"), store.getAll().map { it.name }.toSet())
    }
}
