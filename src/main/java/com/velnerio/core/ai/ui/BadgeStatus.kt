package com.velnerio.core.ai.ui

/** 상태 배지가 나타내는 상태. */
enum class BadgeStatus { Ready, Blocked, LoggedOut }
