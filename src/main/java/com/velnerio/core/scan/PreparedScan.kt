package com.velnerio.core.scan

import java.io.File

/**
 * What the image-processing port hands back for one captured page: where the
 * original and the clean file live.
 *
 * [clean] is null when enhancement failed on this page; the original is then
 * shown instead.
 */
data class PreparedScan(
    val original: File,
    val clean: File?,
) {
    val originalPath: String get() = original.absolutePath
    val cleanPath: String? get() = clean?.absolutePath

    /** Clean when it exists, else the original. Never null. */
    val displayFile: File get() = clean ?: original
    /**
     * Never null, unlike [cleanPath].
     */
    val displayPath: String get() = displayFile.absolutePath

    /**
     * Always agrees with [processingPhase] being Done.
     */
    val isEnhanced: Boolean get() = clean != null
    /**
     * Failed here means only that enhancement failed; the original is still shown.
     */
    val processingPhase: ScanProcessingPhase
        get() = if (clean != null) ScanProcessingPhase.Done else ScanProcessingPhase.Failed
}
