package com.velnerio.core.ai

/** 대화의 한 턴. [role]과 그 텍스트. */
data class ChatMessage(val role: ChatRole, val text: String)
