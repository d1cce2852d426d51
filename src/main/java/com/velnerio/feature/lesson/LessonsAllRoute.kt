/*
 * Declares a stateless singleton that kotlinx.serialization can encode, carrying no fields or
 * arguments.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data object LessonsAllRoute
