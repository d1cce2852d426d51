package com.velnerio.core.scan

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.velnerio.core.common.ScanStorage
import com.velnerio.core.ai.AiFeature
import com.velnerio.core.ai.AiResult
import com.velnerio.core.ai.ExtractionRequest
import com.velnerio.core.ai.createAiService
import com.velnerio.core.server.AdminRepository
import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.InMemoryTokenVault
import com.velnerio.core.server.JdkTestEngine
import com.velnerio.core.server.ServerApi
import com.velnerio.core.server.SessionManager
import com.velnerio.core.server.model.DeviceInfo
import com.velnerio.core.server.platform.androidMediaClient
import com.velnerio.core.server.platform.androidServerClient
import io.ktor.client.HttpClient
import kotlinx.serialization.json.JsonObject
import stubs.server.ShopServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The scan pipeline on pages drawn in the test: the original and its clean copy, and the server-side reading. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanPipelineTest {

    @Test
    fun importKeepsOriginalAndMakesCleanCopyForAnalysis() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val photo = File(app.cacheDir, "photo.jpg")
        val bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.rgb(200, 190, 170))
            val ink = Paint().apply { color = Color.rgb(40, 40, 40) }
            for (row in 0 until 10) drawRect(60f, 80f + row * 60f, 520f, 100f + row * 60f, ink)
        }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        val storage = ScanStorage(app)

        val scan = ScanPipeline.importAndEnhance(storage, Uri.fromFile(photo), "inventory")

        assertTrue(scan.original.isFile && scan.original.length() > 0)
        val clean = scan.clean
        assertNotNull(clean)
        clean!!
        assertTrue(clean.absolutePath != scan.original.absolutePath)
        assertNotNull(BitmapFactory.decodeFile(clean.absolutePath))
        assertEquals(clean.absolutePath, ScanPipeline.fileForAnalysis(storage, scan.originalPath).absolutePath)
    }

    @Test
    fun serverScanUploadsThePhotoAndReturnsTheServersReading() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val base = ShopServer.start()
        ShopServer.reset()
        ShopServer.addUser("boss03", "pass-word-5", "최사장", listOf("member", "admin"))
        val api = ServerApi(base, HttpClient(JdkTestEngine()) { expectSuccess = false })
        val session = SessionManager(api, InMemoryTokenVault()).apply { load() }
        AuthRepository(api, session, DeviceInfo(name = "t", platform = "android")).login("boss03", "pass-word-5")
        AdminRepository(api, session).setAiKey("sk-ant-shop-key-0123456789")
        val client = androidServerClient(base, session)
        val scanned = mutableListOf<String>()
        val scans = ServerScanAiService(
            delegate = createAiService(app), server = client, media = androidMediaClient(app, client),
            onScan = { path, _, photoId -> scanned += "$path:$photoId" },
        )
        val photo = File(app.cacheDir, "receipt.jpg").apply {
            val bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }

        val result = scans.extract(
            ExtractionRequest(photo, "", "", "inventory", JsonObject(emptyMap()), feature = AiFeature.INVENTORY_SCAN),
        )

        assertTrue(result.toString(), result is AiResult.Ok && result.value.json.isNotEmpty())
        assertEquals(1, scanned.size)
    }
}
