package com.velnerio.core.server.platform

import com.velnerio.core.server.UploadSource
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Upload source backed by a local [File]. The file is streamed to the consumer in 64 KiB blocks on
 * the IO dispatcher at upload time.
 */
public class FileUploadSource(
    private val file: File,
    override val contentType: String,
) : UploadSource {
    override val length: Long get() = file.length()
    override suspend fun read(consumer: suspend (ByteArray, Int) -> Unit) {
        withContext(Dispatchers.IO) {
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    // The buffer is reused, so the consumer must finish with its bytes before
                    // returning. Zero-length reads are skipped rather than passed on.
                    if (n > 0) consumer(buffer, n)
                }
            }
        }
    }
}
