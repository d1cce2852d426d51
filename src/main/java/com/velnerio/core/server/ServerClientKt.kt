@file:JvmName("ServerClientKt")

package com.velnerio.core.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

/** 서버 응답 본문을 읽지 못했을 때 사용자에게 보여 줄 문구. */
const val SERVER_UNREADABLE_MESSAGE =
    "서버 응답을 읽지 못했어요. 앱을 최신으로 업데이트해 주세요."

/** 클라이언트가 쓰는 동일한 [Json]. */
val serverClientJson: Json get() = ServerJson

// ====== Typed helpers (over ServerClient) ======//
// 본문을 reified 타입의 serializer 로 인코딩/디코딩해 GET/POST/PUT/PATCH/DELETE 를 감싼다.

/** JSON GET — 응답 본문을 T 로 디코딩. */
suspend inline fun <reified T> ServerClient.get(
    path: String,
    query: Map<String, String?> = emptyMap(),
): ServerResult<T> = request("GET", path, query) { decodeServerBody<T>(it) }

/** JSON POST — body 를 B 로 인코딩, 응답을 T 로 디코딩. */
suspend inline fun <reified B, reified T> ServerClient.post(path: String, body: B): ServerResult<T> {
    // The serializer is resolved from the static type B. Encoding uses ServerJson, so
    // default-valued fields are sent too.
    val encoded = serverClientJson.encodeToString(serverClientJson.serializersModule.serializer<B>(), body)
    // These body helpers pass no query parameters; all data goes in the encoded body.
    return request("POST", path, body = encoded) { decodeServerBody<T>(it) }
}

/** JSON PUT. */
suspend inline fun <reified B, reified T> ServerClient.put(path: String, body: B): ServerResult<T> {
    val encoded = serverClientJson.encodeToString(serverClientJson.serializersModule.serializer<B>(), body)
    return request("PUT", path, body = encoded) { decodeServerBody<T>(it) }
}

/** JSON PATCH. */
suspend inline fun <reified B, reified T> ServerClient.patch(path: String, body: B): ServerResult<T> {
    val encoded = serverClientJson.encodeToString(serverClientJson.serializersModule.serializer<B>(), body)
    return request("PATCH", path, body = encoded) { decodeServerBody<T>(it) }
}

/** 본문 없는 DELETE. */
suspend fun ServerClient.delete(
    path: String,
    query: Map<String, String?> = emptyMap(),
): ServerResult<Unit> = request("DELETE", path, query) { Unit }

/**
 * 응답 본문을 T 로 디코딩. T 가 [Unit] 이면 본문을 읽지 않고 [Unit] 을 돌려주고, 그 외에는
 * reified T 의 serializer 로 serverClientJson 디코딩.
 */
inline fun <reified T> decodeServerBody(text: String): T = when (typeOf<T>()) {
    // The Unit check runs before any parsing, so a Unit result never decodes the body. typeOf
    // compares nullability too, so Unit? still takes the decoder path.
    typeOf<Unit>() -> Unit as T
    else -> serverClientJson.decodeFromString(serverClientJson.serializersModule.serializer<T>(), text)
}
