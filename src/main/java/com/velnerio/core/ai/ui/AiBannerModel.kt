/*
 * Bundles one banner's key, tone, title, body text and action label as immutable values.
 */
package com.velnerio.core.ai.ui

import com.velnerio.core.ui.components.BannerTone

internal data class AiBannerModel(
    val key: String,
    val tone: BannerTone,
    val title: String,
    val text: String,
    val actionText: String,
)
