package com.velnerio.core.server

import com.velnerio.core.server.model.User
import kotlinx.coroutines.flow.StateFlow

/** 인증된 서버 API 클라이언트 계약. */
interface ServerClient {
    /** 액세스 토큰을 돌려준다. */
    suspend fun authorization(): ServerResult<String>

    /** [source] 를 업로드하고 응답 본문을 돌려준다. */
    suspend fun upload(
        path: String,
        query: Map<String, String?>,
        source: UploadSource,
        headers: Map<String, String> = emptyMap(),
    ): ServerResult<String>

    /** 응답을 [into] 로 내려받는다. */
    suspend fun download(path: String, query: Map<String, String?>, into: DownloadSink): ServerResult<Unit>

    /** JSON 요청. [decode]가 응답 본문 JSON 문자열을 T 로 만든다. */
    suspend fun <T> request(
        method: String,
        path: String,
        query: Map<String, String?> = emptyMap(),
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
        decode: (String) -> T,
    ): ServerResult<T>

    /** 오래 걸리는 요청용 [request] 변형. 디폴트는 [request] 와 같음. */
    suspend fun <T> requestLong(
        method: String,
        path: String,
        query: Map<String, String?> = emptyMap(),
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
        decode: (String) -> T,
    ): ServerResult<T> = request(method, path, query, body, headers, decode)

    /** 설정된 서버 베이스 URL. */
    val baseUrl: String

    /** 현재 유저 상태. */
    val user: StateFlow<User?>
}
