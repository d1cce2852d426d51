/*
 * Turns a picked photo or video into files ready for upload in the app's cache. prepare moves to
 * the IO dispatcher, picks the image or video path and turns any thrown error into Failed. Both
 * paths create files through newFile in the same prepared_media directory, report progress as
 * fractions from 0 to 1 and end in a PrepareResult. An image is opened three times: once for its
 * bounds, once for a subsampled decode and once for its EXIF angle. A video is measured,
 * re-encoded on the main thread and measured again. delete and clearAll remove one item or the
 * whole directory.
 */
package com.velnerio.core.ui.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Prepares a picked photo or video for upload on the device, under [MediaRules]: photos are
 * scaled to [MediaRules.IMAGE_LONG_EDGE] with their EXIF rotation applied and saved as JPEG, videos
 * are checked for length, re-encoded by Media3 Transformer to [MediaRules.VIDEO_HEIGHT]p H.264 at
 * [MediaRules.VIDEO_BITRATE] and checked for size. Each item also gets a JPEG thumbnail. Files live in
 * `cache/prepared_media` until they are uploaded, discarded or cleared.
 */
class AndroidMediaPreparer(context: Context) {
    /**
     * Kept instead of the passed context, so a passed activity is not held by the preparer.
     */
    private val appContext = context.applicationContext
    /**
     * The getter calls mkdirs on every access, so files can still be written after clearPrepared
     * has deleted the directory.
     */
    private val dir get() = dirOf(appContext).apply { mkdirs() }

    suspend fun prepare(uri: Uri, isVideo: Boolean, onProgress: (Float) -> Unit): PrepareResult =
        withContext(Dispatchers.IO) {
            // Every exception from either path, such as a stream that cannot be opened or a failed
            // write, becomes PrepareResult.Failed instead of reaching the caller.
            runCatching { if (isVideo) prepareVideo(uri, onProgress) else prepareImage(uri, onProgress) }
                .getOrDefault(PrepareResult.Failed)
        }

    /**
     * A video with no first frame has no thumb, hence the null-safe call.
     */
    fun delete(media: PreparedMedia) {
        media.original.delete()
        media.thumb?.delete()
    }

    /** Removes every prepared file (sign-out). */
    fun clearAll() = clearPrepared(appContext)

    private fun prepareImage(uri: Uri, onProgress: (Float) -> Unit): PrepareResult {
        val resolver = appContext.contentResolver
        // With inJustDecodeBounds the first decode only fills outWidth and outHeight in opts and
        // allocates no pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // readBounds gets the stream, a decode step and a step that reads the size back from opts.
        // A null result ends the image path as Failed.
        val (w, h) = MediaRules.readBounds(
            resolver.openInputStream(uri),
            { BitmapFactory.decodeStream(it, null, opts) },
            { opts.outWidth to opts.outHeight },
        ) ?: return PrepareResult.Failed
        // A new stream is opened because the bounds pass used up the first one. inSampleSize from
        // MediaRules.sampleSize lets the decoder shrink a large picture while decoding, and
        // transform then scales it to the exact long edge.
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                inSampleSize = MediaRules.sampleSize(w, h, MediaRules.IMAGE_LONG_EDGE)
            })
        } ?: return PrepareResult.Failed
        // BitmapFactory does not apply the EXIF orientation, so the angle is read from a third
        // stream and applied in transform. Only the three plain rotations are mapped; mirrored
        // orientations and any read error give 0.
        val degrees = resolver.openInputStream(uri)?.use { stream ->
            runCatching {
                when (ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            }.getOrDefault(0f)
        } ?: 0f
        // Width and height are reported from this result, so a photo rotated by 90 or 270 degrees
        // reports its sides swapped compared with the stored pixels.
        val image = transform(decoded, MediaRules.IMAGE_LONG_EDGE, degrees)
        onProgress(0.5f)
        val original = newFile("jpg")
        // Both files exist before any writing starts, so the catch below can delete either of
        // them.
        val thumb = newFile("jpg")
        try {
            writeJpeg(image, original, MediaRules.IMAGE_JPEG_QUALITY)
            // The thumbnail is made from the image that is already scaled and upright, so it needs
            // no rotation of its own.
            writeJpeg(transform(image, MediaRules.THUMB_LONG_EDGE, 0f), thumb, MediaRules.THUMB_JPEG_QUALITY)
            // The limit is checked on the written file because the JPEG size is only known after
            // compression. Both files are removed when it fails.
            if (!MediaRules.imageSizeOk(original.length())) {
                original.delete()
                thumb.delete()
                return PrepareResult.TooLarge
            }
            onProgress(1f)
            return PrepareResult.Ok(
                PreparedMedia("image", "image/jpeg", original, thumb, image.width, image.height, null),
            )
        } catch (e: Exception) {
            // Partial files are removed and the exception is rethrown, and prepare then turns it
            // into Failed.
            original.delete()
            thumb.delete()
            throw e
        }
    }

    private suspend fun prepareVideo(uri: Uri, onProgress: (Float) -> Unit): PrepareResult {
        // This retriever stays open until the finally below because the thumbnail frame is later
        // taken from the source through it.
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(appContext, uri)
            // The duration arrives as text in milliseconds. A missing or non-numeric value becomes
            // null, and checkVideoDuration decides what that means.
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            when (MediaRules.checkVideoDuration(duration)) {
                MediaRules.VideoCheck.TooLong -> return PrepareResult.TooLong
                MediaRules.VideoCheck.Unreadable -> return PrepareResult.Failed
                MediaRules.VideoCheck.Ok -> Unit
            }
            // The duration is checked before this point, so an overlong video is rejected without
            // paying for the encode.
            val original = newFile("mp4")
            // A false result from reencode means the Transformer reported an error. The partial
            // output is deleted.
            if (!reencode(uri, original)) {
                original.delete()
                return PrepareResult.Failed
            }
            // The dimensions come from the re-encoded file, not the source, through a second
            // retriever released at once. Either side can be null when the metadata is missing.
            val (width, height) = MediaMetadataRetriever().run {
                try {
                    setDataSource(original.path)
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() to
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
                } finally {
                    release()
                }
            }
            // The size limit applies to the encoded output, so it can only be checked after
            // reencode.
            if (!MediaRules.videoSizeOk(original.length())) {
                original.delete()
                return PrepareResult.TooLarge
            }
            onProgress(0.8f)
            // The frame at time 0 comes from the source. When no frame is returned, thumb stays
            // null and the result is still Ok.
            val thumb = retriever.getFrameAtTime(0)?.let { frame ->
                newFile("jpg").also { writeJpeg(transform(frame, MediaRules.THUMB_LONG_EDGE, 0f), it, MediaRules.THUMB_JPEG_QUALITY) }
            }
            onProgress(1f)
            return PrepareResult.Ok(PreparedMedia("video", "video/mp4", original, thumb, width, height, duration))
        } finally {
            // Runs on every exit, including the early TooLong, Failed and TooLarge returns.
            retriever.release()
        }
    }

    /** Re-encodes [uri] into [out] at [MediaRules.VIDEO_HEIGHT]p; Transformer runs on the main looper. */
    private suspend fun reencode(uri: Uri, out: File): Boolean = withContext(Dispatchers.Main) {
        // Transformer reports only through its listener, so the coroutine suspends until
        // onCompleted resumes it with true or onError resumes it with false. Cancelling the caller
        // cancels the export.
        suspendCancellableCoroutine { done ->
            val transformer = Transformer.Builder(appContext)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setEncoderFactory(
                    DefaultEncoderFactory.Builder(appContext)
                        .setRequestedVideoEncoderSettings(
                            VideoEncoderSettings.Builder().setBitrate(MediaRules.VIDEO_BITRATE).build(),
                        )
                        .build(),
                )
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        done.resume(true)
                    }

                    override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                        done.resume(false)
                    }
                })
                .build()
            // The audio effect list is empty. Presentation.createForHeight scales the video frames
            // to the target height.
            val item = EditedMediaItem.Builder(MediaItem.fromUri(uri))
                .setEffects(Effects(emptyList(), listOf(Presentation.createForHeight(MediaRules.VIDEO_HEIGHT))))
                .build()
            transformer.start(item, out.path)
            done.invokeOnCancellation { transformer.cancel() }
        }
    }

    /**
     * Random UUID names keep preparations that run at the same time from writing over each other's
     * files.
     */
    private fun newFile(extension: String) = File(dir, "${UUID.randomUUID()}.$extension")

    /**
     * The bitmap is scaled to the size from scaledSize and rotated through one matrix, and
     * createBitmap with filtering applies both in one pass.
     */
    private fun transform(bitmap: Bitmap, longEdge: Int, degrees: Float): Bitmap {
        val (w, h) = MediaRules.scaledSize(bitmap.width, bitmap.height, longEdge)
        val matrix = Matrix().apply {
            // Scaling is skipped when the width stays the same. The rotation is added after the
            // scale, so it turns the already resized picture.
            if (w != bitmap.width) postScale(w.toFloat() / bitmap.width, h.toFloat() / bitmap.height)
            if (degrees != 0f) postRotate(degrees)
        }
        // An identity matrix returns the same bitmap instance, so a caller may get its own input
        // back instead of a copy.
        return if (matrix.isIdentity) bitmap
        else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun writeJpeg(bitmap: Bitmap, file: File, quality: Int) {
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }

    companion object {
        /**
         * Defined once so the instance getter and the static clearPrepared always point at the
         * same directory.
         */
        private fun dirOf(context: Context) = File(context.cacheDir, "prepared_media")

        /** Deletes every prepared file of the app. */
        fun clearPrepared(context: Context) {
            // The directory itself is removed too; the dir getter recreates it when it is next
            // used.
            dirOf(context.applicationContext).deleteRecursively()
        }
    }
}
