/*
 * Defines a field-less serializable singleton value for the member tab.
 */
package com.velnerio.feature.me

import kotlinx.serialization.Serializable

/**
 * Serializable so kotlinx serialization can encode this field-less object.
 */
@Serializable
data object MeTabRoute
