package com.velnerio.core.server

import com.velnerio.core.server.model.User

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.writeFully

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.SerializationException

/**
 * [ServerClient]의 Ktor 구현.
 *
 * REST(JSON) 제어와 파일 본문 전송은 **HttpClient를 분리**해서 쓴다:
 *  - [http] — JSON 요청/응답(authorized 래핑). 오래 걸리는 호출은 [requestLong]이 [longHttp]로 보낸다.
 *  - [transferHttp] — 본문 전송(업로드 PUT/다운로드).
 */
public class DefaultServerClient(
    override val baseUrl: String,
    private val session: SessionManager,
    private val http: HttpClient,
    private val transferHttp: HttpClient = http,
    private val longHttp: HttpClient = http,
) : ServerClient {

    // 앱 baseUrl 기준 `/api/v1`을 1회 계산(후행 슬래시 정규화). 경로 결합할 때 `/`를 이중으로 만들지
    // 않도록 생성 시점에 한 번만 처리한다.
    private val root: String = baseUrl.trim().trimEnd('/') + "/api/v1"

    override val user: StateFlow<User?> get() = session.user

    override suspend fun <T> request(
        method: String,
        path: String,
        query: Map<String, String?>,
        body: String?,
        headers: Map<String, String>,
        decode: (String) -> T,
    ): ServerResult<T> = jsonCall(http, method, path, query, body, headers, decode)

    override suspend fun <T> requestLong(
        method: String,
        path: String,
        query: Map<String, String?>,
        body: String?,
        headers: Map<String, String>,
        decode: (String) -> T,
    ): ServerResult<T> = jsonCall(longHttp, method, path, query, body, headers, decode)

    /** [http]/[longHttp] 공용 JSON 호출 본체 — JSON 본문은 문자열로 보내고([TextContent] +
     *  Content-Type 명시), 클라이언트만 다르다. */
    private suspend fun <T> jsonCall(
        client: HttpClient,
        method: String,
        path: String,
        query: Map<String, String?>,
        body: String?,
        headers: Map<String, String>,
        decode: (String) -> T,
    ): ServerResult<T> {
        // Uppercasing lets callers pass "get" or "Put"; a name that is not a standard method still
        // parses as a custom method.
        val m = HttpMethod.parse(method.uppercase())
        val raw = session.authorized { token ->
            send(m, path, query, token, headers, client) {
                if (body != null) {
                    setBody(TextContent(body, ContentType.Application.Json))
                }
            }
        }
        return when (raw) {
            is ServerResult.Err -> raw
            is ServerResult.Ok -> try {
                ServerResult.Ok(decode(raw.value))
            } catch (e: CancellationException) {
                throw e // 구조적 동시성: decode 도중 취소를 결과로 둔갑시키지 않고 전파
            } catch (e: SerializationException) {
                // 해석할 수 없는 응답은 네트워크 오류가 아니라 UNKNOWN(업데이트 유도)으로 올린다.
                ServerResult.Err(unreadable())
            } catch (e: IllegalArgumentException) {
                // Decoders can reject input with IllegalArgumentException as well, and that is
                // treated the same as a serialization failure.
                ServerResult.Err(unreadable())
            }
        }
    }

    override suspend fun upload(
        path: String,
        query: Map<String, String?>,
        source: UploadSource,
        headers: Map<String, String>,
    ): ServerResult<String> = session.authorized { token ->
        send(HttpMethod.Put, path, query, token, headers, transferHttp) {
            setBody(SourceContent(source))
        }
    }

    override suspend fun download(
        path: String,
        query: Map<String, String?>,
        into: DownloadSink,
    ): ServerResult<Unit> = session.authorized { token ->
        // 매 시도 시작에 쓰기 대상을 리셋 — 재시도가 이전 시도의 partial 바이트에 이어 쓰지 않게 한다.
        into.reset()
        // The URL is built inside this try, so a failure while building the request is also
        // reported as a NETWORK error and never reaches the server call.
        val statement = try {
            val target = url(path, query)
            HttpStatement(
                HttpRequestBuilder().apply {
                    url(target)
                    method = HttpMethod.Get
                    header("Authorization", "Bearer $token")
                },
                transferHttp,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw networkError(e)
        }
        try {
            // statement.execute {}로 응답 본문을 채널로 스트리밍(메모리 적재 없음).
            statement.execute { resp ->
                if (resp.status.isSuccess()) {
                    val ch = resp.bodyAsChannel()
                    val buf = ByteArray(BUFFER)
                    while (true) {
                        val n = ch.readAvailable(buf, 0, buf.size)
                        // readAvailable returns -1 only when the channel is closed; 0 means
                        // nothing arrived this round, so the loop keeps waiting instead of ending
                        // the download early.
                        if (n < 0) break
                        if (n > 0) into.write(buf, n)
                    }
                } else {
                    // 실패 본문은 보통 작은 JSON이라 버퍼링(ServerApi.errorOf로 코드 추출). 읽지 못하면 빈 본문으로
                    // 처리하고 Retry-After 헤더를 함께 넘긴다.
                    val body = try { resp.bodyAsText() } catch (_: Throwable) { "" }
                    // The Retry-After value is passed as raw header text, or null when the header
                    // is absent.
                    throw ServerException(ServerApi.errorOf(resp.status.value, body, resp.headers["Retry-After"]))
                }
            }
        } catch (e: CancellationException) {
            throw e // 구조적 동시성: 스트리밍 중 코루틴 취소를 "다운로드 실패"로 둔갑시키지 않고 전파
        } catch (e: ServerException) {
            // ServerException must be caught before the general Exception branch, or the server's
            // own error code from the non-success branch would be rewrapped as NETWORK.
            throw e
        } catch (e: Exception) {
            throw networkError(e)
        }
    }

    override suspend fun authorization(): ServerResult<String> =
        when (val t = session.accessToken()) {
            is ServerResult.Ok -> ServerResult.Ok("Bearer ${t.value}")
            is ServerResult.Err -> t
        }

    private suspend fun send(
        method: HttpMethod,
        path: String,
        query: Map<String, String?>,
        token: String,
        headers: Map<String, String>,
        client: HttpClient = http,
        body: HttpRequestBuilder.() -> Unit,
    ): String {
        // 전송 실패는 네트워크 오류로 분류한다. [CancellationException]은 다시 던져 구조적 동시성을 깨지 않는다.
        val response = try {
            client.request {
                url(this@DefaultServerClient.url(path, query))
                this.method = method
                accept(ContentType.Application.Json)
                // Caller headers are appended after Authorization and Accept; a caller header with
                // the same name is added alongside them, not in their place.
                header("Authorization", "Bearer $token")
                headers.forEach { (k, v) -> header(k, v) }
                // The body is set last, so it sees the method and headers already set.
                body()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw networkError(e)
        }
        // 본문 읽기 실패도 같은 규칙으로 네트워크 오류로 분류한다.
        val text = try {
            response.bodyAsText()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw networkError(e)
        }
        // The status is checked only after the body has been read, so errorOf gets the error text;
        // an unreadable error body is already a NETWORK error.
        if (!response.status.isSuccess()) {
            // `Retry-After` 헤더는 있으면 errorOf에 함께 넘긴다(없으면 null).
            val retryAfter = response.headers["Retry-After"]
            throw ServerException(ServerApi.errorOf(response.status.value, text, retryAfter))
        }
        return text
    }

    private fun url(path: String, query: Map<String, String?>): String {
        // path는 root 기준 상대 경로(선행 슬래시 정규화).
        val p = if (path.startsWith("/")) path else "/$path"
        // 값이 null인 항목은 키째 빠진다. 키와 값은 각각 퍼센트 인코딩해 `&`/`=` 등이 값 안에 그대로 남는다.
        val nonNull = query.entries.filter { it.value != null }
        // The `!!` holds because null values were filtered out above. For example, {"a": "x y",
        // "b": null} gives "a=x%20y".
        val qs = nonNull.joinToString("&") { "${it.key.encodeURLParameter()}=${it.value!!.encodeURLParameter()}" }
        // 쿼리가 없으면 trailing `?`를 달지 않는다.
        return if (qs.isEmpty()) root + p else root + p + "?" + qs
    }

    // 네트워크 예외를 NETWORK [ServerError]로 감싼다. 답장 타임아웃이면 "timeout"을 표시하고 `cause`는 보존한다.
    private fun networkError(cause: Exception): ServerException =
        ServerException(
            ServerError(
                ServerErrorCode.NETWORK,
                ServerMessages.fallback(ServerErrorCode.NETWORK),
                reason = if (isAnswerTimeout(cause)) ServerError.REASON_TIMEOUT else null,
            ),
            cause,
        )

    private fun unreadable(): ServerError =
        ServerError(
            ServerErrorCode.UNKNOWN,
            "서버 응답을 읽지 못했어요. 앱을 최신으로 업데이트해 주세요.",
        )

    /**
     * [UploadSource]를 본문으로 내보내는 [OutgoingContent]. ByteArray로 모으지 않고 소스에서 채널로
     * **직접** 복사한다. 길이를 알고 있어 [contentLength]를 채운다.
     */
    private class SourceContent(private val source: UploadSource) : OutgoingContent.WriteChannelContent() {
        // A malformed source.contentType throws here. This runs inside send's request builder, so
        // it comes back as a NETWORK error.
        override val contentType: ContentType = ContentType.parse(source.contentType)
        // This must equal the number of bytes source.read actually writes, since it is sent as the
        // declared body length.
        override val contentLength: Long = source.length

        override suspend fun writeTo(channel: ByteWriteChannel) {
            source.read { bytes, n -> channel.writeFully(bytes, 0, n) }
        }
    }

    public companion object {
        /**
         * 64 KiB read buffer; each loop pass copies at most this many bytes into the sink.
         */
        const val BUFFER = 65536

        // 답장 타임아웃과 연결 단계 실패를 가른다. 원인 체인을 최대 8단계 돌며 클래스명에 "Timeout"이
        // 있으면 true — 단, 연결 단계(클래스명 ConnectTimeout / 메시지 "connect timed out")면 false.
        fun isAnswerTimeout(t: Throwable): Boolean {
            var cur: Throwable? = t
            var hops = 0
            var timeout = false
            // hops++ < 8 caps the walk at eight throwables, so a long or cyclic cause chain still
            // ends. A ConnectTimeout anywhere in those eight returns false, even after a "Timeout"
            // class was seen. For example, SocketTimeoutException caused by
            // ConnectTimeoutException gives false.
            while (cur != null && hops++ < 8) {
                val name: String = cur.javaClass.simpleName!!
                if (name.contains("ConnectTimeout") ||
                    cur.message?.contains("connect timed out", ignoreCase = true) == true
                ) return false
                if (name.contains("Timeout")) timeout = true
                // takeIf stops a throwable that names itself as its cause; longer cycles are
                // bounded only by the hop limit.
                cur = cur.cause?.takeIf { it !== cur }
            }
            return timeout
        }
    }
}
