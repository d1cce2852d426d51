/*
 * Names the kinds of control that a ScreenNode's role field can hold.
 */
package com.velnerio.feature.assistant.screen

enum class ScreenRole {
    BUTTON, CHECKBOX, SWITCH, RADIO_BUTTON, TAB, IMAGE, DROPDOWN, VALUE_PICKER, CAROUSEL, OTHER
}
