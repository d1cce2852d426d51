/*
 * Stores the onboarding flag and free-form string values in one preferences DataStore. Reads and
 * writes catch any Exception except cancellation, log it, and then fall back to false, null or a
 * dropped write, so callers get defaults instead of I/O errors.
 */
package com.velnerio.app.data

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Хранилище малых настроек приложения; повреждённый файл заменяется пустыми настройками. */
private val Context.flexAppDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "flex_app_prefs",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)

class AppPreferences(context: Context) {

    // The application context keeps this object from holding on to an Activity.
    private val ds = context.applicationContext.flexAppDataStore

    val onboardingDone: Flow<Boolean> = ds.data
        .catch { e ->
            Log.w(TAG, "Reading app preferences failed, using defaults", e)
            // After a read error the upstream has ended, so the flow emits false once and then
            // completes.
            emit(emptyPreferences())
        }
        .map { it[KEY_ONBOARDING_DONE] ?: false }
        .distinctUntilChanged()

    suspend fun setOnboardingDone() {
        try {
            ds.edit { it[KEY_ONBOARDING_DONE] = true }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Saving the onboarding flag failed", e)
        }
    }

    suspend fun getText(key: String): String? {
        return try {
            // Reads one snapshot and returns null both for an absent key and for a failed read.
            ds.data.first()[stringPreferencesKey(key)]
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Reading app preference failed", e)
            null
        }
    }

    suspend fun putText(key: String, value: String) {
        try {
            ds.edit { prefs -> prefs[stringPreferencesKey(key)] = value }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Saving app preference failed", e)
        }
    }

    private companion object {
        const val TAG = "AppPreferences"
        val KEY_ONBOARDING_DONE = booleanPreferencesKey("onboarding_done")
    }
}
