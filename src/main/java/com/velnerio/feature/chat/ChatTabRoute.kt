package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

/** "채팅" 탭 라우트. */
@Serializable
data object ChatTabRoute
