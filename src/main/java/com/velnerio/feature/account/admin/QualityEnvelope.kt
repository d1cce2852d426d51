/*
 * Wraps QualitySettings under a quality key; when that key is absent, decoding falls back to
 * default settings.
 */
package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

@Serializable
data class QualityEnvelope(
    val quality: QualitySettings = QualitySettings(),
)
