package com.velnerio.core.ai.ui

/** 다이얼로그 CTA 종류. */
internal enum class DialogAction { Alternative, Retry, Account }
