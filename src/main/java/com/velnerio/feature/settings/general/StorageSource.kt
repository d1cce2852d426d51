package com.velnerio.feature.settings.general

/** Origen del reporte de almacenamiento. */
fun interface StorageSource {
    /**
     * Non-null return; a source with nothing measured can return StorageReport.EMPTY.
     */
    fun read(): StorageReport
}
