package com.velnerio.feature.account.ai

/** 한도 최댓값(원). */
const val MAX_LIMIT_KRW: Long = 100_000_000
