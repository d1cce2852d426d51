package com.velnerio.core.ui.components

/**
 * Leading-icon treatments for list rows.
 */
enum class FlexRowIconStyle { Squircle, Plain }
