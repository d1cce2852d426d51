/*
 * The notice kinds are serializable so a notice can be restored inside a saved snapshot.
 */
package com.velnerio.feature.contract.ui.review

import kotlinx.serialization.Serializable

@Serializable
enum class ReviewNotice {
    NoAi,

    Cancelled,

    Failed,

    ImageMissing,
}
