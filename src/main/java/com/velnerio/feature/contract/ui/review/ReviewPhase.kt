/*
 * These are the review stages; a snapshot is only built once the phase is Ready.
 */
package com.velnerio.feature.contract.ui.review

enum class ReviewPhase {
    Preparing,
    Processing,
    Analyzing,
    Ready,
}
