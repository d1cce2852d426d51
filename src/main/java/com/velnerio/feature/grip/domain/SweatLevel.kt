/*
 * Sweat level category with three steps, from high to low.
 */
package com.velnerio.feature.grip.domain

enum class SweatLevel { HIGH, NORMAL, LOW }
