/*
 * Immutable row value: an index plus three strings, compared by value.
 */
package com.velnerio.feature.inventory.ui.editor

data class TableItemRow(val index: Int, val piece: String, val name: String, val quantity: String)
