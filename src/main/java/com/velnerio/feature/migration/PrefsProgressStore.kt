/*
 * Persists migration progress in private preferences: save writes both ids and the done set in one
 * edit, load returns null unless both ids are present, and clear wipes the whole file.
 */
package com.velnerio.feature.migration

import android.content.Context
import android.content.SharedPreferences

/**
 * A [SharedPreferences]-backed [MigrationProgressStore]; the progress persists across process restarts.
 */
class PrefsProgressStore(context: Context) : MigrationProgressStore {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("flex_migration", Context.MODE_PRIVATE)

    override fun load(): MigrationProgress? {
        val installId = prefs.getString(KEY_INSTALL, null) ?: return null
        val importId = prefs.getString(KEY_IMPORT, null) ?: return null
        // The stored set is copied because the instance getStringSet returns must not be modified;
        // a missing set yields an empty one.
        return MigrationProgress(installId, importId, prefs.getStringSet(KEY_DONE, emptySet()).orEmpty().toSet())
    }

    override fun save(progress: MigrationProgress) {
        prefs.edit()
            .putString(KEY_INSTALL, progress.installId)
            .putString(KEY_IMPORT, progress.importId)
            .putStringSet(KEY_DONE, progress.done)
            .apply()
    }

    override fun clear() {
        // Removes every key in the file, not only the three below.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_INSTALL = "install"
        const val KEY_IMPORT = "import"
        const val KEY_DONE = "done"
    }
}
