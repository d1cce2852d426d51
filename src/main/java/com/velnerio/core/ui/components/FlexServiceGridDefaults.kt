package com.velnerio.core.ui.components

/**
 * 4/6/8-column grid defaults.
 */
object FlexServiceGridDefaults {
    /** Window-width-aware column count. */
    fun columnsFor(widthClass: WindowWidthClass): Int = when (widthClass) {
        WindowWidthClass.Compact -> 4
        WindowWidthClass.Medium -> 6
        WindowWidthClass.Expanded -> 8
    }

    /** Pads `items` to a rectangular grid; trailing cells are null. */
    fun <T> rows(items: List<T>, columns: Int): List<List<T?>> {
        // Counts below 1 become 1, because chunked throws for a size of zero or less.
        val cols = columns.coerceAtLeast(1)
        // For example, items a to e in 4 columns give [a,b,c,d] and [e,null,null,null].
        return items.chunked(cols).map { row ->
            row + List<T?>(cols - row.size) { null }
        }
    }
}
