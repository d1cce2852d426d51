package com.velnerio.core.common.image

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanEnhancerTest {

    /** A grey, unevenly lit page with a dark ink bar: the page turns near white, the ink stays dark. */
    @Test
    fun enhanceWhitensShadowedPaperAndKeepsInk() = runBlocking {
        val w = 240
        val h = 320
        val page = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (y in 0 until h) for (x in 0 until w) {
            // Paper darkens from 200 on the left to 150 on the right (a shadow).
            val paper = 200 - 50 * x / w
            val ink = y in 150..165 && x in 40..200
            val v = if (ink) 40 else paper
            page.setPixel(x, y, Color.rgb(v, v, v))
        }
        val dir = Files.createTempDirectory("scan").toFile()
        val src = File(dir, "page.jpg").apply { outputStream().use { page.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
        val dst = File(dir, "page_clean.jpg")

        val result = ScanEnhancer.enhance(src, dst)

        assertTrue(result.isSuccess)
        val out = BitmapFactory.decodeFile(dst.path)
        val left = Color.red(out.getPixel(20, 40))
        val right = Color.red(out.getPixel(220, 40))
        val ink = Color.red(out.getPixel(120, 158))
        assertTrue("left paper $left", left > 235)
        assertTrue("shadowed paper $right", right > 235)
        assertTrue("ink $ink", ink < 80)
    }

    @Test
    fun enhanceFailsForAMissingSource() = runBlocking {
        val dir = Files.createTempDirectory("scan").toFile()
        val result = ScanEnhancer.enhance(File(dir, "none.jpg"), File(dir, "out.jpg"))
        assertTrue(result.isFailure)
    }
}
