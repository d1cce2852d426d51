package com.velnerio.feature.assistant

/** 어시스턴트 오류 단계의 실패 종류. */
enum class AssistantErrorKind { NoMatch, NoMatchRepeated, MicPermission, SpeechUnavailable, SpeechNetwork, SpeechOther, AiAccount, AiRetryable, ServerAi, ServerStop }
