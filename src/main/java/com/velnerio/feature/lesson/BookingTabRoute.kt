/*
 * Serializable singleton route for the booking tab; it carries no arguments.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data object BookingTabRoute
