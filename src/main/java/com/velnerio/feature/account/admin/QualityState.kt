/*
 * Holds screen state that starts as loading, not saving and not failed, with both quality values
 * normal until replaced.
 */
package com.velnerio.feature.account.admin

data class QualityState(
    val loading: Boolean = true,
    val quality: QualitySettings = QualitySettings(),
    val saving: Boolean = false,
    val failed: Boolean = false,
)
