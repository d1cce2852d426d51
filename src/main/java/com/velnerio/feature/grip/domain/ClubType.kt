/*
 * Separates swing clubs from putters; the enum carries no data.
 */
package com.velnerio.feature.grip.domain

enum class ClubType {
    SWING,
    PUTTER
}
