package com.velnerio.feature.inventory.ui.scan

/** The scan flow's current position. */
enum class ScanPhase {
    PREPARING,

    CHOOSER,

    INTRO,

    SCANNER,

    PICKING,

    /**
     * IMPORTING shows the Start stage even when the batch has images.
     */
    IMPORTING,

    PROCESSING,

    ANALYZING,

    REVIEW,
}
