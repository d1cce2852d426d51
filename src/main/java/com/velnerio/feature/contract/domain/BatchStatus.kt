package com.velnerio.feature.contract.domain

import kotlinx.serialization.Serializable

/** 일괄 작업에서 항목 하나의 상태. */
@Serializable
enum class BatchStatus { Queued, Running, Done, Failed, Skipped }
