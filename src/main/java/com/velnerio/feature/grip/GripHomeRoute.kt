/*
 * Serializable singleton with no fields, so it encodes without any arguments.
 */
package com.velnerio.feature.grip

import kotlinx.serialization.Serializable

@Serializable data object GripHomeRoute
