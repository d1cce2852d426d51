/*
 * Picks the review guide caption. FIELDS mode always gets the compare hint, and every other mode's
 * text depends only on whether any item still needs checking.
 */
package com.velnerio.feature.contract.ui.common

import com.velnerio.core.ui.components.ReviewMode

/**
 * 검토 모드별 안내 문구.
 */
object ReviewCaptions {
    fun caption(
        mode: ReviewMode,
        hasNeedsCheck: Boolean,
    ): String =
        when (mode) {
            ReviewMode.FIELDS -> "읽은 곳과 값을 하나씩 비교해 보세요"
            else ->
                if (hasNeedsCheck) {
                    "맞으면 '확인 필요'를 누르고, 다르면 항목을 눌러 고쳐요"
                } else {
                    "항목을 누르면 바로 고칠 수 있어요"
                }
        }
}
