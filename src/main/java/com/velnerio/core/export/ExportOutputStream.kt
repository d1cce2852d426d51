package com.velnerio.core.export

import java.io.OutputStream

/**
 * 내보내기 중에 넣지 못한 스캔 이미지 수를 함께 실어 나르는 스트림.
 */
class ExportOutputStream(out: OutputStream) : NonClosingOutputStream(out) {

    /**
     * Volatile so that a count set on the exporting thread is visible to another thread that reads
     * it later.
     */
    @Volatile
    var skippedImages: Int = 0
}
