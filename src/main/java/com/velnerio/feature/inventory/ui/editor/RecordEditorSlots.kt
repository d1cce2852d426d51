package com.velnerio.feature.inventory.ui.editor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Empty column content used by the record editor. */
internal object RecordEditorSlots {
    /**
     * Three distinct no-op slots, each one shared instance held by this object.
     */
    val firstEmpty: @Composable ColumnScope.() -> Unit = {}
    val secondEmpty: @Composable ColumnScope.() -> Unit = {}
    val thirdEmpty: @Composable ColumnScope.() -> Unit = {}
}
