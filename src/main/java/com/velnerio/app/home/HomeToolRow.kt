/*
 * Gives each home tool row one type, holding either a feature entry or a shortcut.
 */
package com.velnerio.app.home

import com.velnerio.core.ui.navigation.FeatureEntry

sealed interface HomeToolRow {
    data class Feature(val feature: FeatureEntry) : HomeToolRow
    data class Shortcut(val shortcut: HomeToolShortcut) : HomeToolRow
}
