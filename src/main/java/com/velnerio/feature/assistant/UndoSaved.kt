package com.velnerio.feature.assistant

/**
 * 저장된 쓰기들의 되돌리기를 한 번에 실행한다.
 */
private suspend fun undoSaved(all: List<AssistantEngine.SavedWrite>): Boolean = AssistantEngine.undoAll(all.map { it.undo })
