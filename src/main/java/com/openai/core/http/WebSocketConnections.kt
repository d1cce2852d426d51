/*
 * Opens a WebSocket connection for a binding, either blocking until it is ready or handing back
 * the future. connect and connectAsync both call open and differ only in the blocking flag;
 * connect then waits on the future that open returns. open gives WebSocketConnection a lambda that
 * rejects base URLs categorized as legacy Azure, builds the request through request, and moves the
 * binding's path segments into the base URL. request removes the fragment and query from the
 * configured base URL, adds each query pair back as a parameter, and passes the result to
 * PrepareRequest with the options and the binding's security.
 */
package com.openai.core.http

import com.openai.azure.AzureUrlCategory
import com.openai.core.ClientOptions
import com.openai.core.Params
import com.openai.core.PrepareRequest
import com.openai.core.RequestOptions
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.CompletableFuture

@PublishedApi
internal object WebSocketConnections {
    @PublishedApi
    internal fun <C, S> connect(
        binding: WebSocketBinding<C, S>,
        clientOptions: ClientOptions,
        options: WebSocketOptions,
        requestOptions: RequestOptions,
    ): WebSocketConnection<C, S> =
        open(binding, clientOptions, options, requestOptions, true).awaitWebSocketFuture("WebSocket")

    @PublishedApi
    internal fun <C, S> connectAsync(
        binding: WebSocketBinding<C, S>,
        clientOptions: ClientOptions,
        options: WebSocketOptions,
        requestOptions: RequestOptions,
    ): CompletableFuture<WebSocketConnection<C, S>> =
        open(binding, clientOptions, options, requestOptions, false)

    private fun <C, S> open(
        binding: WebSocketBinding<C, S>,
        clientOptions: ClientOptions,
        options: WebSocketOptions,
        requestOptions: RequestOptions,
        blocking: Boolean,
    ): CompletableFuture<WebSocketConnection<C, S>> =
        WebSocketConnection(
                clientOptions,
                requestOptions,
                {
                    val baseUrl =
                        URI(clientOptions.baseUrl())
                            .toASCIIString()
                            .substringBefore('#')
                            .substringBefore('?')
                    require(
                        AzureUrlCategory.categorizeBaseUrl(baseUrl, clientOptions.azureUrlPathMode()) !=
                            AzureUrlCategory.AZURE_LEGACY
                    ) {
                        "WebSockets require unified Azure routing"
                    }
                    // The request returned here already carries the binding's path segments; they
                    // are appended to the base URL and then cleared below, so they are not added a
                    // second time.
                    val request = request(binding, clientOptions, options)
                    val separator = if (request.baseUrl().endsWith("/")) "" else "/"
                    // Path segments are folded into the base URL, percent-encoded with spaces as %20.
                    request
                        .toBuilder()
                        .baseUrl(
                            request.baseUrl() +
                                separator +
                                binding.pathSegments.joinToString("/") {
                                    // A literal "+" in a segment is encoded as %2B before the
                                    // replace runs, so only spaces change: "a b+c" becomes
                                    // "a+b%2Bc" and then "a%20b%2Bc".
                                    URLEncoder.encode(it, "UTF-8").replace("+", "%20")
                                }
                        )
                        .pathSegments(emptyList())
                        .build()
                },
                binding.eventType,
                binding.validate,
                options.maxMessageBytes(),
                options.maxQueuedBytes(),
                options.maxQueuedEvents(),
                "WebSocket",
            )
            .open(blocking) { it }

    fun request(
        binding: WebSocketBinding<*, *>,
        clientOptions: ClientOptions,
        options: Params,
    ): HttpRequest {
        val uri = URI(clientOptions.baseUrl())
        val baseUrl =
            uri.toASCIIString().substringBefore('#').substringBefore('?')
        val builder =
            HttpRequest.builder()
                .method(HttpMethod.GET)
                .baseUrl(baseUrl)
                .pathSegments(binding.pathSegments)
        // A null raw query adds nothing, and empty pieces from "a=1&&b=2" or a trailing "&" are
        // skipped.
        uri.rawQuery?.split('&')?.filter(String::isNotEmpty)?.forEach { query ->
            val name = URLDecoder.decode(query.substringBefore('='), "UTF-8")
            // Each side is decoded separately, so "k=a%3Db" gives the value "a=b". A piece with no
            // "=" such as "flag" gets an empty value.
            val value = URLDecoder.decode(query.substringAfter('=', ""), "UTF-8")
            builder.putQueryParam(name, value)
        }
        return PrepareRequest.prepare(
            builder.build(),
            clientOptions,
            options,
            binding.security,
        )
    }
}
