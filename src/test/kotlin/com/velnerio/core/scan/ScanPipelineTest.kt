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
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The scan pipeline on a page drawn in the test: the original is kept and a clean copy is made and picked for analysis. */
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
}
