/*
 * Models the scan screen's bitmap as one of three states: loading, failed, or ready with its
 * image.
 */
package com.velnerio.core.scan

import androidx.compose.ui.graphics.ImageBitmap

/** The bitmap a scan screen is rendering. */
sealed interface ScanBitmapState {
    data object Loading : ScanBitmapState
    data object Failed : ScanBitmapState
    data class Ready(val image: ImageBitmap) : ScanBitmapState {
        /**
         * Width over height, so a 400x200 image gives 2; zero height yields 1 instead of dividing
         * by zero.
         */
        val aspectRatio: Float get() = if (image.height > 0) image.width.toFloat() / image.height else 1f
    }
}
