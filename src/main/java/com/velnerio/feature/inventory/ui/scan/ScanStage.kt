package com.velnerio.feature.inventory.ui.scan

/** The scan flow's stages, in order. */
enum class ScanStage {
    /**
     * Start covers preparing, importing, and capture phases without images.
     */
    Start,

    Processing,

    Analyzing,

    Review,
}
