/*
 * Grip thickness category; an unrecognised name in JSON falls back to UNSPECIFIED.
 */
package com.velnerio.feature.grip.domain

enum class GripThickness { THIN, STANDARD, MID, LOWER_THICK, UNSPECIFIED }
