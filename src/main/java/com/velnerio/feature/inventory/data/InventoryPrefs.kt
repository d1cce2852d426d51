package com.velnerio.feature.inventory.data

import android.content.Context
import android.content.SharedPreferences
import com.velnerio.core.ui.components.ReviewMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

/**
 * Key-value persistence for inventory preferences, stored in SharedPreferences file [FILE]:
 *  - [KEY_SKIP_TIPS] (Boolean) — when true the pre-scan tips are skipped. Default false.
 *  - [KEY_REVIEW_MODE] (String) — name of the selected [ReviewMode].
 */
class InventoryPrefs(context: Context) {
    /**
     * Only the application context is kept, so this object never holds on to a shorter-lived
     * Context passed in.
     */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences by lazy {
        appContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    // -- Skip scan tips ---------------------------------------------------------------

    /** Cached latest value (null until first read / first write), so flows can wait for it. */
    private val skipTips = MutableStateFlow<Boolean?>(null)

    suspend fun skipScanTips(): Boolean = withContext(Dispatchers.IO) {
        val value = prefs.getBoolean(KEY_SKIP_TIPS, false)
        skipTips.value = value
        value
    }

    /**
     * apply() writes to disk asynchronously. The cache is set at once, so flow collectors get the
     * new value without waiting.
     */
    suspend fun setSkipScanTips(skip: Boolean) = withContext(Dispatchers.IO) {
        prefs.edit().putBoolean(KEY_SKIP_TIPS, skip).apply()
        skipTips.value = skip
    }

    fun skipScanTipsFlow(): Flow<Boolean> {
        val state = skipTips.asStateFlow()
        return flow {
            // On first collection with an empty cache, this loads the value from disk. Null is
            // filtered out so collectors never see the placeholder, and StateFlow skips repeated
            // equal values.
            if (state.value == null) skipScanTips()
            state.collect { if (it != null) emit(it) }
        }
    }

    // -- Review mode --------------------------------------------------------------------

    /** The inventory review mode. See [com.velnerio.core.ui.components.ReviewMode]. */
    suspend fun reviewMode(): ReviewMode = withContext(Dispatchers.IO) {
        ReviewMode.fromName(prefs.getString(KEY_REVIEW_MODE, null))
    }

    suspend fun setReviewMode(mode: ReviewMode) = withContext(Dispatchers.IO) {
        // The mode is stored by enum name, so renaming a ReviewMode constant changes what fromName
        // receives for saved values.
        prefs.edit().putString(KEY_REVIEW_MODE, mode.name).apply()
    }

    private companion object {
        const val FILE = "feature_inventory"
        const val KEY_SKIP_TIPS = "skip_scan_tips"
        const val KEY_REVIEW_MODE = "review_mode"
    }
}
