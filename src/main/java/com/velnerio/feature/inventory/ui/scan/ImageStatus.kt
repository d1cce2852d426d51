package com.velnerio.feature.inventory.ui.scan

import kotlinx.serialization.Serializable

/**
 * OCR state of a batch image.
 */
@Serializable
enum class ImageStatus {
    /** OCR hasn't run yet. */
    WAITING,
    /**
     * Encoded by name, so renaming a constant breaks decoding older data.
     */
    ANALYZING,
    DONE,
    FAILED,
    SKIPPED,
}
