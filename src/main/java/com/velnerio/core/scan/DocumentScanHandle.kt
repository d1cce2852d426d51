package com.velnerio.core.scan

/**
 * Lets a screen ask for a document scan without touching the GMS scanner API directly.
 */
interface DocumentScanHandle {
    /** Opens the scanner. */
    fun launch()
}
