/*
 * Declares media operations: building a stream URL, fetching a file by variant, and uploading with
 * optional extra files.
 */
package com.velnerio.core.server

import java.io.File

/**
 * Контракт медиа-клиента.
 */
interface MediaClient {
    /** Сбросить внутренний кэш байтов. */
    suspend fun clearCache() {}
    fun streamUrl(mediaId: String): String
    /**
     * Callers that omit the variant get "original".
     */
    suspend fun file(mediaId: String, variant: String = "original"): ServerResult<File>
    /**
     * Only the original file is required; clean and thumb default to null.
     */
    suspend fun upload(spec: MediaSpec, original: File, clean: File? = null, thumb: File? = null): ServerResult<MediaInfo>
}
