package com.velnerio.feature.account

import kotlinx.serialization.Serializable

/** 내 계정 화면. */
@Serializable
data object MyAccountRoute
