/*
 * Speaker of a ChatMessage turn, either the user or the assistant.
 */
package com.velnerio.core.ai

enum class ChatRole { USER, ASSISTANT }
