package com.velnerio.feature.assistant

/** 저장된 쓰기 결과를 제어기에 알린다. */
internal fun AssistantController.notifyWriteSaved(token: Long, preview: AssistantAnswer) = onWriteSaved(token, preview)
