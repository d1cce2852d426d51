/*
 * Names the two title styles, Label and Bold, that a caller can choose between.
 */
package com.velnerio.core.ui.components

enum class FlexGroupTitleStyle {
    Label,
    Bold,
}
