/*
 * Keeps each user's config text, mode key and booking-seen time in three maps keyed by user id,
 * held only by this instance; saving again for the same user replaces the old value.
 */
package com.velnerio.app.shell

/** 内存版 ShellStore —— 数据只保存在内存中。 */
class MemoryShellStore : ShellStore {
    private val configs = HashMap<String, String>()
    private val modes = HashMap<String, String>()
    private val seen = HashMap<String, Long>()
    override suspend fun config(userId: String) = configs[userId]
    override suspend fun saveConfig(userId: String, text: String) { configs[userId] = text }
    override suspend fun mode(userId: String) = modes[userId]
    override suspend fun saveMode(userId: String, key: String) { modes[userId] = key }
    /**
     * A user with no saved time reads as 0L, while config and mode return null when nothing is
     * saved.
     */
    override suspend fun bookingSeenAt(userId: String) = seen[userId] ?: 0L
    override suspend fun saveBookingSeenAt(userId: String, millis: Long) { seen[userId] = millis }
}
