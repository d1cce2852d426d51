package com.velnerio.app.navigation

import kotlinx.serialization.Serializable

/** "전체" 탭의 목적지. */
@Serializable
internal data object AllRoute
