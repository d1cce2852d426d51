package com.velnerio.feature.settings.general

/**
 * Reporte aditivo: [scanFiles]/[scanBytes] es lo del scan; [databaseBytes], lo aparte.
 * La suma vive en [totalBytes].
 */
data class StorageReport(
    val scanFiles: Int,
    val scanBytes: Long,
    val categories: List<StorageCategory>,
    val databaseBytes: Long,
    val cleanFiles: Int = 0,
) {
    /**
     * Recomputed per access: scanBytes 900 plus databaseBytes 100 gives 1000.
     */
    val totalBytes: Long get() = scanBytes + databaseBytes

    /** Indexados menos limpiados, sin bajar de cero. */
    val originalFiles: Int get() = (scanFiles - cleanFiles).coerceAtLeast(0)

    companion object {
        // All zeros; cleanFiles defaults to 0.
        val EMPTY = StorageReport(0, 0L, emptyList(), 0L)
    }
}
