package com.velnerio.core.ui.media

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaAttacherTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** A picked 3000×1000 photo is scaled to the 2048 px long edge, with a 480 px thumbnail. */
    @Test
    fun pickedPhotoIsPreparedUnderTheMediaRules() = runBlocking {
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val uri = Uri.parse("content://media.test/photo/1")
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(jpeg) }
        val preparer = AndroidMediaPreparer(context)
        val attacher = MediaAttacher(preparer, CoroutineScope(Dispatchers.Default))

        attacher.start(uri, isVideo = false)
        val ready = withTimeout(20_000) { attacher.state.first { it is AttachState.Ready || it is AttachState.Failed } }

        val media = (ready as AttachState.Ready).media
        assertEquals(2048 to 683, media.width to media.height)
        assertEquals("image/jpeg", media.contentType)
        val thumb = BitmapFactory.decodeFile(media.thumb!!.path)
        assertEquals(MediaRules.THUMB_LONG_EDGE, maxOf(thumb.width, thumb.height))

        attacher.cancel()
        assertFalse(media.original.exists())
        assertEquals(AttachState.Idle, attacher.state.value)
    }

    @Test
    fun tooLongVideoFailsWithTheLimitMessage() = runBlocking {
        val attacher = MediaAttacher({ _, _, _ -> PrepareResult.TooLong }, CoroutineScope(Dispatchers.Default))

        attacher.start(Uri.parse("content://media.test/video/1"), isVideo = true)
        val failed = withTimeout(5_000) { attacher.state.first { it is AttachState.Failed } }

        assertEquals(AttachState.Failed(MediaRules.TOO_LONG_MESSAGE), failed)
        assertTrue(MediaRules.checkVideoDuration(60_001L) == MediaRules.VideoCheck.TooLong)
    }
}
