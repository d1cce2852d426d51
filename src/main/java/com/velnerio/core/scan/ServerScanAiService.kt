package com.velnerio.core.scan

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

/**
 * Decodes [file] upright at up to 2576px and writes it as a JPEG `.upload_<name>.jpg` next to it.
 * Returns null when the image can't be decoded or writing fails.
 */
fun shrinkJpeg(file: File): File? =
    runCatching {
        // This `return` leaves shrinkJpeg itself with null, not just the runCatching block.
        val image = ScanBitmaps.decodeUpright(file, 2576, true) ?: return null
        // The leading dot hides the temp file, and an existing one is overwritten.
        val temp = File(file.parentFile, ".upload_${file.nameWithoutExtension}.jpg")
        FileOutputStream(temp).use { output ->
            image.bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
        }
        image.bitmap.recycle()
        temp
    }.getOrNull()
