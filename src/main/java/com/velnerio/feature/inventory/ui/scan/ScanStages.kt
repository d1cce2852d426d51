package com.velnerio.feature.inventory.ui.scan

/**
 * Derives the displayed stage and page gates from the scan phase.
 *
 * With `hasImages`, the capture phases (chooser, intro, scanner, picking) map to Review
 * instead of Start.
 */
object ScanStages {
    /**
     * This when is exhaustive, so a new ScanPhase fails to compile until it is mapped here.
     */
    fun stage(phase: ScanPhase, hasImages: Boolean): ScanStage = when (phase) {
        ScanPhase.PROCESSING -> ScanStage.Processing
        ScanPhase.ANALYZING -> ScanStage.Analyzing
        ScanPhase.REVIEW -> ScanStage.Review
        // With images, going back to a capture phase keeps the Review stage rather than Start.
        ScanPhase.CHOOSER, ScanPhase.INTRO, ScanPhase.SCANNER,
        ScanPhase.PICKING,
        -> if (hasImages) ScanStage.Review else ScanStage.Start
        // These two show Start regardless of hasImages.
        ScanPhase.PREPARING, ScanPhase.IMPORTING -> ScanStage.Start
    }

    /** Source-choice sheet render gate: the CHOOSER phase while the batch has images. */
    fun showSourceSheet(phase: ScanPhase, hasImages: Boolean): Boolean =
        phase == ScanPhase.CHOOSER && hasImages

    /**
     * The chooser page visibility: only without images, in the PREPARING, CHOOSER, INTRO or
     * SCANNER phase.
     */
    fun pageIsChooser(phase: ScanPhase, hasImages: Boolean): Boolean = !hasImages &&
        (
            phase == ScanPhase.PREPARING || phase == ScanPhase.CHOOSER ||
                phase == ScanPhase.INTRO || phase == ScanPhase.SCANNER
            )
}
