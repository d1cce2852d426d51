package com.velnerio.feature.migration

import kotlinx.serialization.Serializable

/** 이행 화면의 내비게이션 경로. */
@Serializable data object MigrationRoute
