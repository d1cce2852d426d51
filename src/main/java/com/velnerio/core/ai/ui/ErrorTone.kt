package com.velnerio.core.ai.ui

/** 오류 표시의 강도. */
internal enum class ErrorTone { Error, Warning, Info }
