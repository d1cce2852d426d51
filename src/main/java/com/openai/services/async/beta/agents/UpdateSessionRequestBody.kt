/*
 * Serializes a value to JSON bytes once, on first use, and serves those same bytes for writing,
 * streaming and length, so the body can be sent more than once.
 */
package com.openai.services.async.beta.agents

import com.fasterxml.jackson.databind.json.JsonMapper
import com.openai.core.http.HttpRequestBody
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream

internal class UpdateSessionRequestBody(private val jsonMapper: JsonMapper, private val value: Any?) :
    HttpRequestBody {

    /**
     * Lazy, so serialization errors surface on the first writeTo, content or contentLength call,
     * not at construction.
     */
    private val bytes: ByteArray by lazy { jsonMapper.writeValueAsBytes(value) }

    override fun writeTo(outputStream: OutputStream) {
        outputStream.write(bytes)
    }

    override fun content(): InputStream = ByteArrayInputStream(bytes)

    override fun contentType(): String = "application/json"

    override fun contentLength(): Long = bytes.size.toLong()

    override fun close() {}

    /**
     * Repeatable because every read comes from the cached byte array; close has nothing to
     * release.
     */
    override fun repeatable(): Boolean = true
}
