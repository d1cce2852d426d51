/*
 * Serializable body that carries an install id together with the phone's summary.
 */
package com.velnerio.feature.migration

import com.velnerio.core.server.PhoneSummary
import kotlinx.serialization.Serializable

@Serializable
data class ImportStartBody(val installId: String, val phone: PhoneSummary)
