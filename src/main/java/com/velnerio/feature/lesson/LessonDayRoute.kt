/*
 * Serializable wrapper for one date string, stored as given without parsing.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
public data class LessonDayRoute(val date: String)
