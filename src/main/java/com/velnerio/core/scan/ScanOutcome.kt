package com.velnerio.core.scan

import android.net.Uri

/** What one document-scanner run gave back. */
sealed interface ScanOutcome {
    data class Scanned(val uri: Uri) : ScanOutcome
    data object Cancelled : ScanOutcome
    data class Failed(val message: String) : ScanOutcome
}

/** Why the scanner could not be started, with the message the user sees. */
sealed interface ScanFailure {
    data object Cancelled : ScanFailure
    data class ModuleNotReady(val message: String) : ScanFailure
    data class Other(val message: String) : ScanFailure
}

/** A rectangle in bitmap pixels (right and bottom exclusive). */
data class PixelRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}
