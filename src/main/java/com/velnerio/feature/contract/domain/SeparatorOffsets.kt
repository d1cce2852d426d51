package com.velnerio.feature.contract.domain

/**
 * 구분자 포함 변환 텍스트와 원본 텍스트의 cursor offset을 양방향 변환한다.
 */
object SeparatorOffsets {

    /** 원본 텍스트 cursor offset -> 구분자 포함 텍스트 cursor offset */
    fun originalToTransformed(
        transformed: String,
        offset: Int,
        isSeparator: (Char) -> Boolean,
    ): Int {
        if (offset <= 0) return 0
        var originalCount = 0
        var transformedCount = 0
        for (char in transformed) {
            transformedCount += 1
            if (isSeparator(char)) continue
            originalCount += 1
            // The cursor lands right after the offset-th non-separator, before any separator that
            // follows. In "12-34", offset 2 gives 2 and offset 3 gives 4.
            if (originalCount == offset) return transformedCount
        }
        // Offsets past the last non-separator clamp to the end of the text.
        return transformed.length
    }

    /** 구분자 포함 텍스트 cursor offset -> 원본 텍스트 cursor offset */
    fun transformedToOriginal(
        transformed: String,
        offset: Int,
        isSeparator: (Char) -> Boolean,
    ): Int {
        val target = offset.coerceIn(0, transformed.length)
        var originalCount = 0
        // This counts the non-separators strictly before the target. In "12-34", offset 3 gives 2.
        transformed.forEachIndexed { index, char ->
            if (index >= target) return originalCount
            if (!isSeparator(char)) originalCount += 1
        }
        return originalCount
    }
}
