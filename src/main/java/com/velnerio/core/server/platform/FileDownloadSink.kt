/*
 * Writes download chunks to one file through a shared stream: reset truncates and reopens it,
 * write appends and opens the file in append mode if no stream is open, and close clears the
 * stream so a later write appends.
 */
package com.velnerio.core.server.platform

import com.velnerio.core.server.DownloadSink
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把下载数据流 [reset]/[write] 写到文件。
 * reset=关掉旧流并截断重建文件；write 追加写入（未先 reset 时以追加模式打开文件）。
 */
class FileDownloadSink(private val file: File) : DownloadSink {
    private var out: FileOutputStream? = null

    override suspend fun reset() = withContext(Dispatchers.IO) {
        out?.close()
        file.parentFile?.mkdirs()
        out = FileOutputStream(file, false)   // append=false：截断重建
    }

    override suspend fun write(chunk: ByteArray, count: Int) = withContext(Dispatchers.IO) {
        var stream = out
        if (stream == null) {
            stream = FileOutputStream(file, true)   // append=true：没先来过 reset 时的兜底
            out = stream
        }
        // Only the first count bytes of chunk are written.
        stream.write(chunk, 0, count)
    }

    /** 关闭输出流，忽略关闭时的异常；不删文件。 */
    fun close() { runCatching { out?.close() }; out = null }
}
