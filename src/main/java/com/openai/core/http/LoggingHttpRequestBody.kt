/*
 * Wraps an HTTP request body so its bytes pass through logging streams, both when written and when
 * read as content. Type, length, repeatability, closing and the multipart guard delegate to the
 * wrapped body.
 */
package com.openai.core.http

import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset

internal class LoggingHttpRequestBody(
    private val method: HttpMethod,
    private val body: HttpRequestBody,
) : HttpRequestBody, MultipartTransportGuard {
    /**
     * Lazy, so the content type is parsed only when the body is first written or read.
     */
    private val charset: Charset by lazy { parseCharset(body.contentType()) }

    override fun <T> beforeTransport(action: () -> T): T =
        HttpRequestBodies.beforeMultipartTransport(body, action)

    override fun writeTo(outputStream: OutputStream) {
        val loggingOutputStream =
            LoggingOutputStream(
                source = outputStream,
                charset = charset,
            )
        body.writeTo(loggingOutputStream)
        // Flushed before the END line is printed, so buffered bytes reach the target stream first.
        loggingOutputStream.flush()

        // The byte count comes from the logging stream, not from contentLength.
        System.err.println("--> END ${method} (${loggingOutputStream.writeCount()}-byte body)")
        System.err.println()
    }

    override fun content(): InputStream =
        LoggingRequestInputStream(
            method = method,
            source = body.content(),
            charset = charset,
        )

    override fun contentType(): String? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun repeatable(): Boolean = body.repeatable()

    override fun close() = body.close()
}
