/*
 * Field-less serializable singleton; being a data object, it gets readable toString and equality.
 */
package com.velnerio.feature.grip

import kotlinx.serialization.Serializable

@Serializable data object GripQuizRoute
