package com.velnerio.core.scan

import java.io.File

/**
 * One imported image on disk, with the label to show for it.
 */
data class ImportedImage(
    val original: File,
    val label: String,
) {
    /**
     * Resolved against the working directory when [original] is relative.
     */
    val originalPath: String get() = original.absolutePath
}
