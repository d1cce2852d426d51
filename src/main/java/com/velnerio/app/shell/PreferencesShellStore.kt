/*
 * Keeps each user's shell config text, chosen mode key and booking-seen time in AppPreferences as
 * text. Every preference key ends with the user id, so users on one device never read each other's
 * values.
 */
package com.velnerio.app.shell

import com.velnerio.app.data.AppPreferences

/** 기기 안에 저장하는 [ShellStore] — 이 기기에서만 유지된다. */
class PreferencesShellStore(private val prefs: AppPreferences) : ShellStore {

    override suspend fun config(userId: String): String? = prefs.getText("shell_config_$userId")

    override suspend fun saveConfig(userId: String, text: String) =
        prefs.putText("shell_config_$userId", text)

    override suspend fun mode(userId: String): String? = prefs.getText("shell_mode_$userId")

    override suspend fun saveMode(userId: String, key: String) =
        prefs.putText("shell_mode_$userId", key)

    /**
     * A missing or non-numeric stored value reads as 0L; for example, "abc" gives 0.
     */
    override suspend fun bookingSeenAt(userId: String): Long =
        prefs.getText("shell_booking_seen_$userId")?.toLongOrNull() ?: 0L

    override suspend fun saveBookingSeenAt(userId: String, millis: Long) =
        prefs.putText("shell_booking_seen_$userId", millis.toString())
}
