package com.velnerio.feature.account

import kotlinx.serialization.Serializable

/** 사람 화면. */
@Serializable
data object PeopleRoute
