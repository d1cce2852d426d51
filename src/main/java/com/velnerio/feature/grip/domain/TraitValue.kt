package com.velnerio.feature.grip.domain

/**
 * Grip trait 값: 레벨 + 표현 문구.
 */
data class TraitValue(val level: Int, val phrase: String)
