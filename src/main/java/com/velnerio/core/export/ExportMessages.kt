package com.velnerio.core.export

import com.velnerio.core.ui.components.BannerTone

/**
 * 내보내기 결과 한 줄을 만드는 곳. 저장·공유 문구를 한 곳에서만 만들어
 * 화면끼리 같은 말을 쓰게 한다.
 */
object ExportMessages {

    fun saved(format: ExportFormat, skippedImages: Int = 0): String {
        val base = when (format) {
            ExportFormat.XLSX -> "엑셀 파일을 저장했어요"
            ExportFormat.PDF -> "PDF를 저장했어요"
        }
        return withSkipped(base, skippedImages)
    }

    fun shared(format: ExportFormat, skippedImages: Int = 0): String {
        val base = when (format) {
            ExportFormat.XLSX -> "공유할 엑셀 파일을 준비했어요"
            ExportFormat.PDF -> "공유할 PDF를 준비했어요"
        }
        return withSkipped(base, skippedImages)
    }

    /**
     * 결과 한 줄의 배너 톤을 고른다. 성공이어도 넣지 못한 사진이 있다고 말하면 경고,
     * 그 밖의 성공은 성공, 실패는 오류다.
     *
     * null은 사용자가 저장을 취소했을 때 — 이때는 배너를 띄우지 않는다.
     */
    fun toneOf(success: Boolean, message: String): BannerTone? = when {
        // Only an exact match with CANCELLED hides the banner. Any other failure text, including
        // an empty one, shows Error.
        !success && message == CANCELLED -> null
        !success -> BannerTone.Error
        // This is checked after the failure branches, so a failure message containing SKIPPED_MARK
        // still gets Error.
        message.contains(SKIPPED_MARK) -> BannerTone.Warning
        else -> BannerTone.Success
    }

    const val CANCELLED = "저장을 취소했어요"

    /** [saved]·[shared]의 꼬리표와 묶인다 — 고치면 둘이 같이 간다. */
    private const val SKIPPED_MARK = "넣지 못했어요"

    /**
     * A zero or negative count returns the base text unchanged, so toneOf gives Success.
     */
    private fun withSkipped(base: String, skippedImages: Int): String =
        if (skippedImages <= 0) base else "$base. 다만 스캔 이미지 ${skippedImages}장은 넣지 못했어요."
}
