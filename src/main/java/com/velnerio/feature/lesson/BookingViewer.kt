/*
 * Enumerates three viewer kinds; declaration order fixes each constant's ordinal.
 */
package com.velnerio.feature.lesson

enum class BookingViewer {
    Member,
    Pro,
    Admin,
}
