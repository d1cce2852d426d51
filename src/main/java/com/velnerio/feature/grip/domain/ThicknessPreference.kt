/*
 * Four-step thickness preference, running from THIN to LOWER_HAND_THICK.
 */
package com.velnerio.feature.grip.domain

enum class ThicknessPreference { THIN, STANDARD, SLIGHTLY_THICK, LOWER_HAND_THICK }
