package com.velnerio.core.ai

/** 크레딧 상태. */
enum class CreditStatus { OK, EXHAUSTED, UNKNOWN }
