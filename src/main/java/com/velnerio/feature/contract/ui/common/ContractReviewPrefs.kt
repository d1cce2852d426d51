/*
 * Stores the review mode as its enum name under a fixed key in private shared preferences and
 * reads it back through ReviewMode.fromName. Any error on load falls back to the default, and
 * errors on save are dropped.
 */
package com.velnerio.feature.contract.ui.common

import android.content.Context
import android.content.SharedPreferences
import com.velnerio.core.ui.components.ReviewMode

/**
 * 결과 보기 모드([ReviewMode])를 앱 설정에 저장하고 복원합니다.
 */
internal class ContractReviewPrefs(context: Context) {

    /**
     * Lazy, so the preferences file is only opened on the first load or save, not at construction.
     */
    private val prefs by lazy {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** 마지막으로 저장한 보기 모드입니다. 없거나 읽기 실패면 기본값. */
    fun load(): ReviewMode = runCatching {
        ReviewMode.fromName(prefs.getString(KEY_MODE, null))
    }.getOrDefault(ReviewMode.Default)

    fun save(mode: ReviewMode) {
        runCatching {
            prefs.edit().putString(KEY_MODE, mode.name).apply()
        }
    }

    private companion object {
        const val PREFS = "feature_contract"
        const val KEY_MODE = "review_mode"
    }
}
