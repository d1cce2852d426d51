/*
 * Serializable class holding one value, answers, kept and encoded as a single String.
 */
package com.velnerio.feature.grip

import kotlinx.serialization.Serializable

@Serializable data class GripResultRoute(val answers: String)
