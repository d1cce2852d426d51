package com.velnerio.app.shell

/**
 * 셸이 기억해야 하는 키 값들 — 켜 둔 모드, 이 모드로 받아 온 설정, 마지막으로 본 예약.
 */
interface ShellStore {
    /**
     * Each getter pairs with a save function below, keyed by the same userId.
     */
    suspend fun mode(userId: String): String?
    suspend fun config(userId: String): String?
    suspend fun bookingSeenAt(userId: String): Long

    suspend fun saveMode(userId: String, key: String)
    suspend fun saveConfig(userId: String, text: String)
    suspend fun saveBookingSeenAt(userId: String, millis: Long)
}
