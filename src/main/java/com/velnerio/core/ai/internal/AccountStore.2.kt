package com.velnerio.core.ai.internal

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * A corrupt file is replaced with empty preferences, so stored account values are lost instead of
 * reads failing.
 */
internal val Context.aiAccountDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "flex_ai_account",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)
