package com.velnerio.feature.assistant

import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * DataStore-backed [AssistantPrefs]. Speech output is on unless it has been switched off.
 */
internal class DataStoreAssistantPrefs(
    private val dataStore: DataStore<Preferences>,
) : AssistantPrefs {
    /**
     * Absent key means true. distinctUntilChanged stops re-emits when other keys in the same store
     * change.
     */
    override val speakEnabled: Flow<Boolean> =
        dataStore.data
          .catch { cause ->
            // A read failure falls back to empty preferences, so the defaults apply.
            Log.w(TAG, "Reading assistant preferences failed, using defaults", cause)
            emit(emptyPreferences())
          }.map { it[KEY_SPEAK] ?: true }
          .distinctUntilChanged()

    override suspend fun setSpeakEnabled(enabled: Boolean) {
        try {
            dataStore.edit { it[KEY_SPEAK] = enabled }
        } catch (cause: CancellationException) {
            // Rethrown so the catch-all below doesn't swallow coroutine cancellation and leave the
            // caller running.
            throw cause
        } catch (cause: Exception) {
            // The setting is best-effort; a failed write just leaves the old value. Log it.
            Log.w(TAG, "Saving the speaker setting failed", cause)
        }
    }

    private companion object {
        const val TAG = "AssistantPrefs"
        /**
         * This name is the stored key; renaming it loses saved settings, which fall back to true.
         */
        val KEY_SPEAK = booleanPreferencesKey("speak_enabled")
    }
}
