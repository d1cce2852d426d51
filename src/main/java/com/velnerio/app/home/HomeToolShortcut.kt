/*
 * Carries one home tool shortcut, with its target route typed as Any.
 */
package com.velnerio.app.home

data class HomeToolShortcut(
    val key: String,
    val featureId: String,
    val title: String,
    val subtitle: String,
    val icon3d: Int,
    val route: Any,
)
