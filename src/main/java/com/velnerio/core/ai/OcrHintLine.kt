package com.velnerio.core.ai

import com.velnerio.core.common.NormRect

/** Compact OCR hint handed to the provider alongside the image. */
data class OcrHintLine(
    val id: String,
    val text: String,
    /** Bounds in normalized page coordinates. */
    val box: NormRect,
)
