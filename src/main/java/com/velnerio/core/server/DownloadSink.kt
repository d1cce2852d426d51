package com.velnerio.core.server

/**
 * Приёмник потока скачивания медиа.
 */
interface DownloadSink {
    /** Откатить всё записанное до сих пор. */
    suspend fun reset()
    /** Записать чанк скачанных байт. */
    suspend fun write(chunk: ByteArray, count: Int)
}
