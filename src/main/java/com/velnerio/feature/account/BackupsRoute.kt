package com.velnerio.feature.account

import kotlinx.serialization.Serializable

/** 백업 목록 화면. */
@Serializable
data object BackupsRoute
