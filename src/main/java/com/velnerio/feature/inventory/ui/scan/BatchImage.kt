package com.velnerio.feature.inventory.ui.scan

import kotlinx.serialization.Serializable

/**
 * A single image captured for a batch item.
 */
@Serializable
data class BatchImage(
    /** ID of the image within its item */
    val id: Int,
    /** File path of the image */
    val imagePath: String,
    /** Display label */
    val label: String,
    /** Current processing status */
    val status: ImageStatus = ImageStatus.WAITING,
    /** Error message if processing failed */
    val errorMessage: String? = null,
    /** Provider that processed this image */
    val aiProvider: String? = null,
    /** Model used */
    val aiModel: String? = null,
    /** JSON result from AI (null if not yet processed) */
    val rawAiJson: String? = null,
    /** AI's summary of what it saw */
    val notes: String? = null,
    /** Detected document type, e.g. "screen" */
    val documentType: String? = null,
    /** Processing time in milliseconds */
    val elapsedMillis: Long? = null,
    /** True if this image was submitted with manual mode */
    val manual: Boolean = false,
) {
    /** True when this image was detected as a photographed screen */
    val isScreen: Boolean get() = documentType == "screen"
}
