/*
 * Builds the identity this device reports to the server: info pairs a per-install UUID from
 * installId with a display name made from the manufacturer and model.
 */
package com.velnerio.core.server.platform

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.velnerio.core.server.model.DeviceInfo
import java.util.UUID

/** Stable device identity on Android (install-scoped). */
object AndroidDevice {
    private const val PREFS = "flex_server_device"
    private const val KEY_INSTALL_ID = "install_id"

    fun info(context: Context): DeviceInfo {
        val id = installId(context)
        // Blank parts are dropped and exact duplicates collapse, so MANUFACTURER "Google" with
        // MODEL "Google" gives "Google"; if both are blank the name is "Android", and the result
        // is cut to 60 characters.
        val model = listOf(Build.MANUFACTURER, Build.MODEL)
            .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
            .distinct()
            .joinToString(" ")
            .ifEmpty { "Android" }
            .take(60)
        return DeviceInfo(id = id, name = model, platform = "android")
    }

    /** Lazily created, install-scoped UUID, persisted across launches. */
    @Synchronized
    fun installId(context: Context): String {
        val prefs: SharedPreferences = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A blank stored value counts as missing and gets replaced.
        prefs.getString(KEY_INSTALL_ID, null)?.let { if (it.isNotBlank()) return it }
        val fresh = UUID.randomUUID().toString()
        // @Synchronized keeps two concurrent first calls in this process from each creating and
        // storing a different ID.
        prefs.edit().putString(KEY_INSTALL_ID, fresh).apply()
        return fresh
    }
}
