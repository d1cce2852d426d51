package com.velnerio.feature.settings.general

/** 카테고리별 사용량. [key] 는 카테고리 폴더 이름(최상위 파일 묶음은 빈 문자열)이다. */
data class StorageCategory(
    val key: String,
    val label: String,
    val files: Int,
    val bytes: Long,
    /** [files] 중 정제본('-clean') 파일 수. */
    val cleanFiles: Int = 0,
) {
    /** 폴더 내 보관 대상 파일 수(원본). 정제본은 제외하고 센다. */
    val originalFiles: Int get() = (files - cleanFiles).coerceAtLeast(0)
}
