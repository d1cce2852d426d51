package com.velnerio.core.ai.internal

/** Target maximum for vendor image input limits. */
internal data class ImageLimits(val maxLongEdge: Int, val maxPixels: Long)
