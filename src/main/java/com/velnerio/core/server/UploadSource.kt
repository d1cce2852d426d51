package com.velnerio.core.server

/**
 * 업로드할 바이트 공급자. [contentType]/[length]는 선언값이며,
 * [read]는 바이트 조각 단위로 [consumer]를 호출한다.
 */
interface UploadSource {
    val contentType: String
    val length: Long

    /**
     * Consumer may run many times; each call passes a buffer and its valid length.
     */
    suspend fun read(consumer: suspend (buffer: ByteArray, length: Int) -> Unit)

    companion object {
        fun bytes(data: ByteArray, contentType: String): UploadSource =
            ByteArrayUploadSource(data, contentType)
    }
}
