package com.velnerio.core.scan

import android.graphics.Bitmap

/**
 * A decoded scanned-image bitmap together with its upright dimensions.
 */
class DecodedImage(
    val bitmap: Bitmap,
    /** The upright width of [bitmap]. */
    val uprightWidth: Int,
    /** The upright height of [bitmap]. */
    val uprightHeight: Int,
)
