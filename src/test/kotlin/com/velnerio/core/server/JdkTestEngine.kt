package com.velnerio.core.server

import io.ktor.client.engine.HttpClientEngineBase
import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.engine.callContext
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.Headers
import io.ktor.http.HttpProtocolVersion
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.toURI
import io.ktor.utils.io.InternalAPI
import io.ktor.util.date.GMTDate
import io.ktor.utils.io.ByteReadChannel
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.future.await

/**
 * Test-only Ktor engine over the JDK's HTTP client. Under Robolectric the Android engine runs on the
 * JVM's HttpURLConnection, which throws instead of answering a 401 to a request with a body.
 */
@OptIn(InternalAPI::class)
class JdkTestEngine : HttpClientEngineBase("jdk-test") {
    override val config = HttpClientEngineConfig()
    private val http = HttpClient.newHttpClient()

    override suspend fun execute(data: HttpRequestData): HttpResponseData {
        val context = callContext()
        val body = when (val content = data.body) {
            is OutgoingContent.ByteArrayContent -> HttpRequest.BodyPublishers.ofByteArray(content.bytes())
            is OutgoingContent.NoContent -> HttpRequest.BodyPublishers.noBody()
            else -> error("body type not supported here: ${content::class}")
        }
        val request = HttpRequest.newBuilder(data.url.toURI()).apply {
            data.headers.forEach { name, values -> values.forEach { header(name, it) } }
            data.body.contentType?.let { header("Content-Type", it.toString()) }
            method(data.method.value, body)
        }.build()
        val sentAt = GMTDate()
        val response = http.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).await()
        val headers = Headers.build { response.headers().map().forEach { (name, values) -> appendAll(name, values) } }
        return HttpResponseData(
            HttpStatusCode.fromValue(response.statusCode()), sentAt, headers, HttpProtocolVersion.HTTP_1_1,
            ByteReadChannel(response.body()), context,
        )
    }
}
