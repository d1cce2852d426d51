/*
 * Returns singleLine unchanged; the result always equals its only argument.
 */
package com.velnerio.core.ui.components

fun editTextSheetValue(singleLine: Boolean): Boolean = singleLine
