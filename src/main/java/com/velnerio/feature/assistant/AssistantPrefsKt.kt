/*
 * Builds AssistantPrefs on a preferences DataStore file that is replaced with empty preferences if
 * it is found corrupt.
 */
@file:JvmName("AssistantPrefsKt")

package com.velnerio.feature.assistant

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.emptyPreferences

private val Context.assistantDataStore by
    preferencesDataStore(
        name = "flex_assistant_prefs",
        corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
    )

/**
 * Goes through the application context, so the store never keeps a shorter-lived context alive.
 */
fun AssistantPrefs(context: Context): AssistantPrefs =
    DataStoreAssistantPrefs(context.applicationContext.assistantDataStore)
