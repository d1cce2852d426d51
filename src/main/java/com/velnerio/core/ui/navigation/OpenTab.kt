package com.velnerio.core.ui.navigation

/** A request to select the tab whose key is [key] instead of opening a route. */
data class OpenTab(val key: String)
