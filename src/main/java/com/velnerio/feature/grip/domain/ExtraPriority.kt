/*
 * Five extra priorities, including NONE; the values carry no data or behaviour.
 */
package com.velnerio.feature.grip.domain

enum class ExtraPriority {
    ALIGNMENT,
    PATTERN_360,
    DESIGN,
    VALUE,
    NONE
}
