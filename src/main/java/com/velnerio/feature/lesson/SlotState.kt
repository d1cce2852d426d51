/*
 * Holds the three state strings that Slot stores and compares against.
 */
package com.velnerio.feature.lesson

object SlotState {
    const val FREE = "free"
    const val TAKEN = "taken"
    const val MINE = "mine"
}
