/*
 * Binds an enum choice to its row title, subtitle and art.
 */
package com.velnerio.feature.grip.ui

data class GripOption<T : Enum<T>>(
    val value: T,
    val title: String,
    val subtitle: String,
    val art: GripOptionArt,
)
