/*
 * Three feature switches: writing and releasing default on, contract scanning defaults off.
 */
package com.velnerio.feature.care

data class CareCapabilities(
    val canWrite: Boolean = true,
    val canScanContract: Boolean = false,
    val canRelease: Boolean = true,
)
