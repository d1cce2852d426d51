/*
 * Serializable wrapper that nests one Measurement under a "measurement" key.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable
data class MeasurementEnvelope(val measurement: Measurement)
