package com.velnerio.feature.account.ai

/** 일일·월간 한도 중 어느 쪽인지. */
enum class LimitField { DAILY, MONTHLY }
