package com.velnerio.feature.settings.general

/** Estado de la pantalla de almacenamiento. */
data class StorageUi(
    val report: StorageReport? = null,
    val refreshing: Boolean = false,
    val failed: Boolean = false,
)
