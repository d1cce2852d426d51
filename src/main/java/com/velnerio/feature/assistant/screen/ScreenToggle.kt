package com.velnerio.feature.assistant.screen

/** 토글 상태(켜짐/꺼짐/불확정). */
enum class ScreenToggle { ON, OFF, INDETERMINATE }
