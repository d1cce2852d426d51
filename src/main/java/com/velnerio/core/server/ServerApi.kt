/*
 * Wraps the shop server's auth, self-service and admin endpoints as suspend functions over a Ktor
 * HttpClient. Each endpoint method builds its path, URL-encoding any id, and optionally encodes a
 * request body with ServerJson. It then goes through call, which uses send for the HTTP exchange
 * and decodes the answer text with the given serializer. send builds the query string, attaches
 * the bearer token, turns transport failures into NETWORK errors and non-2xx answers into errors
 * via errorOf, and updates clockOffsetMillis from the Date header of every answer that arrives,
 * error answers included. clockOffsetMillis is the only mutable state and is read through
 * serverNowMillis.
 */
package com.velnerio.core.server

import com.velnerio.core.server.model.AdminAiSettings
import com.velnerio.core.server.model.AiKeyBody
import com.velnerio.core.server.model.AiKeySaveResult
import com.velnerio.core.server.model.AiKeyTest
import com.velnerio.core.server.model.AiLimits
import com.velnerio.core.server.model.AiLimitsEnvelope
import com.velnerio.core.server.model.AiUsage
import com.velnerio.core.server.model.ApproveBody
import com.velnerio.core.server.model.ApproveResult
import com.velnerio.core.server.model.ChangePasswordRequest
import com.velnerio.core.server.model.ChangePhoneRequest
import com.velnerio.core.server.model.DeviceInfo
import com.velnerio.core.server.model.LoginDevice
import com.velnerio.core.server.model.LoginDevicesEnvelope
import com.velnerio.core.server.model.LoginIdCheck
import com.velnerio.core.server.model.LoginRequest
import com.velnerio.core.server.model.MyAiStatus
import com.velnerio.core.server.model.RefreshRequest
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.core.server.model.RoleRequestBody
import com.velnerio.core.server.model.RoleRequestEnvelope
import com.velnerio.core.server.model.RoleRequestsEnvelope
import com.velnerio.core.server.model.SessionResponse
import com.velnerio.core.server.model.SetupRequest
import com.velnerio.core.server.model.SetupStatus
import com.velnerio.core.server.model.SignupRequest
import com.velnerio.core.server.model.TempPasswordResponse
import com.velnerio.core.server.model.User
import com.velnerio.core.server.model.UserEnvelope
import com.velnerio.core.server.model.UserPatch
import com.velnerio.core.server.model.UsersEnvelope
import io.ktor.client.HttpClient
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import io.ktor.http.content.TextContent
import io.ktor.http.fromHttpToGmtDate
import io.ktor.http.isSuccess
import io.ktor.util.date.toJvmDate
import java.util.concurrent.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** 클라이언트가 보내고 받는 모든 페이로드의 직렬화 설정. */
val ServerJson: Json = Json {
    // Unknown keys in answers are skipped, so extra server fields do not break decoding;
    // explicitNulls = false leaves null properties out when encoding and lets absent nullable
    // fields decode as null.
    ignoreUnknownKeys = true
    explicitNulls = false
    // Properties equal to their defaults are still written, so request bodies always carry every
    // field.
    encodeDefaults = true
    // Lenient parsing also accepts JSON that is not strictly well-formed, such as unquoted keys or
    // string values.
    isLenient = true
    // 잘못된 값(null, 알 수 없는 enum 등)은 기본값으로 대체.
    coerceInputValues = true
}

/**
 * The auth and admin calls of the shop server (`{baseUrl}/api/v1`). Public calls take no token;
 * the others take the bearer access token [SessionManager] hands in. Every failure is thrown as a
 * [ServerException]: a non-2xx answer through [errorOf], a transport failure as NETWORK.
 * The paths are listed in the stand-in server (stubs/).
 */
class ServerApi(
    baseUrl: String,
    private val client: HttpClient,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val root: String = baseUrl.trim().trimEnd('/') + "/api/v1"

    /** Server clock minus local clock, measured from the `Date` header of each answer. */
    @Volatile
    var clockOffsetMillis: Long = 0L

    /** 현재 서버 시계 추정치. */
    fun serverNowMillis(): Long = now() + clockOffsetMillis

    // ── public ──
    suspend fun setupNeeded(): Boolean = call("GET", "/auth/setup", SetupStatus.serializer()).needed

    /**
     * No token is sent; send URL-encodes the login id, so "a&b" goes out as loginId=a%26b.
     */
    suspend fun loginIdCheck(loginId: String): LoginIdCheck =
        call("GET", "/auth/login-id", LoginIdCheck.serializer(), query = mapOf("loginId" to loginId))

    /**
     * No token is sent; the answer is a full session, the same shape that login and refresh
     * return.
     */
    suspend fun signup(
        loginId: String, password: String, name: String, phone: String, birthDate: String,
        agreePrivacy: Boolean, agreeAge14: Boolean, privacyVersion: String?, device: DeviceInfo,
    ): SessionResponse = call(
        "POST", "/auth/signup", SessionResponse.serializer(),
        body = ServerJson.encodeToString(
            SignupRequest.serializer(),
            SignupRequest(loginId, password, name, phone, birthDate, agreePrivacy = agreePrivacy,
                agreeAge14 = agreeAge14, privacyVersion = privacyVersion, device = device),
        ),
    )

    /**
     * Takes the same fields as signup plus setupCode, and posts to the path whose GET answer
     * setupNeeded reads.
     */
    suspend fun setup(
        setupCode: String, loginId: String, password: String, name: String, phone: String, birthDate: String,
        agreePrivacy: Boolean, agreeAge14: Boolean, privacyVersion: String?, device: DeviceInfo,
    ): SessionResponse = call(
        "POST", "/auth/setup", SessionResponse.serializer(),
        body = ServerJson.encodeToString(
            SetupRequest.serializer(),
            SetupRequest(setupCode, loginId, password, name, phone, birthDate, agreePrivacy = agreePrivacy,
                agreeAge14 = agreeAge14, privacyVersion = privacyVersion, device = device),
        ),
    )

    suspend fun login(loginId: String, password: String, device: DeviceInfo): SessionResponse = call(
        "POST", "/auth/login", SessionResponse.serializer(),
        body = ServerJson.encodeToString(LoginRequest.serializer(), LoginRequest(loginId, password, device)),
    )

    /**
     * The refresh token travels in the body, so no Authorization header is sent.
     */
    suspend fun refresh(refreshToken: String): SessionResponse = call(
        "POST", "/auth/refresh", SessionResponse.serializer(),
        body = ServerJson.encodeToString(RefreshRequest.serializer(), RefreshRequest(refreshToken)),
    )

    /**
     * Calls send directly because the answer body is never decoded; a non-2xx answer still throws
     * ServerException.
     */
    suspend fun logout(refreshToken: String) {
        send("POST", "/auth/logout", null, emptyMap(),
            ServerJson.encodeToString(RefreshRequest.serializer(), RefreshRequest(refreshToken)))
    }

    // ── me ──
    suspend fun changePassword(token: String, currentPassword: String, newPassword: String, device: DeviceInfo) =
        call("POST", "/me/password", SessionResponse.serializer(), token,
            body = ServerJson.encodeToString(ChangePasswordRequest.serializer(),
                ChangePasswordRequest(currentPassword, newPassword, device)))

    /**
     * The password goes in the body next to the new phone, and the user is unwrapped from its
     * envelope.
     */
    suspend fun changePhone(token: String, phone: String, password: String): User =
        call("PUT", "/me/phone", UserEnvelope.serializer(), token,
            body = ServerJson.encodeToString(ChangePhoneRequest.serializer(), ChangePhoneRequest(phone, password))).user

    suspend fun me(token: String): User = call("GET", "/me", UserEnvelope.serializer(), token).user

    suspend fun myAi(token: String): MyAiStatus = call("GET", "/me/ai", MyAiStatus.serializer(), token)

    /**
     * Unwraps the envelope and returns only its devices list.
     */
    suspend fun myDevices(token: String): List<LoginDevice> =
        call("GET", "/me/devices", LoginDevicesEnvelope.serializer(), token).devices

    suspend fun deleteMyDevice(token: String, deviceId: String) {
        // Encoding keeps a "/" inside the id within one path segment as %2F.
        send("DELETE", "/me/devices/${deviceId.encodeURLParameter()}", token)
    }

    /**
     * Because explicitNulls is off, a null note is left out of the JSON instead of being sent as
     * null.
     */
    suspend fun requestRole(token: String, role: String, note: String?): RoleRequest =
        call("POST", "/me/role-requests", RoleRequestEnvelope.serializer(), token,
            body = ServerJson.encodeToString(RoleRequestBody.serializer(), RoleRequestBody(role, note))).request

    suspend fun myRoleRequests(token: String): List<RoleRequest> =
        call("GET", "/me/role-requests", RoleRequestsEnvelope.serializer(), token).requests

    // ── admin ──
    suspend fun users(token: String): List<User> = call("GET", "/admin/users", UsersEnvelope.serializer(), token).users

    /**
     * Posts the literal "{}" instead of no body, so the request still carries a JSON content type.
     */
    suspend fun tempPassword(token: String, userId: String): String =
        call("POST", "/admin/users/${userId.encodeURLParameter()}/temp-password",
            TempPasswordResponse.serializer(), token, body = EMPTY).tempPassword

    suspend fun updateUser(token: String, userId: String, patch: UserPatch): User =
        call("PATCH", "/admin/users/${userId.encodeURLParameter()}", UserEnvelope.serializer(), token,
            body = ServerJson.encodeToString(UserPatch.serializer(), patch)).user

    /**
     * A null status is dropped by send, so no status parameter is sent at all instead of an empty
     * one.
     */
    suspend fun roleRequests(token: String, status: String?): List<RoleRequest> =
        call("GET", "/admin/role-requests", RoleRequestsEnvelope.serializer(), token,
            query = mapOf("status" to status)).requests

    /**
     * Returns the decoded ApproveResult as is, without unwrapping an envelope.
     */
    suspend fun approveRoleRequest(token: String, requestId: String, permOverrides: Map<String, Boolean>?) =
        call("POST", "/admin/role-requests/${requestId.encodeURLParameter()}/approve", ApproveResult.serializer(),
            token, body = ServerJson.encodeToString(ApproveBody.serializer(), ApproveBody(permOverrides)))

    suspend fun rejectRoleRequest(token: String, requestId: String): RoleRequest =
        call("POST", "/admin/role-requests/${requestId.encodeURLParameter()}/reject",
            RoleRequestEnvelope.serializer(), token, body = EMPTY).request

    suspend fun userDevices(token: String, userId: String): List<LoginDevice> =
        call("GET", "/admin/users/${userId.encodeURLParameter()}/devices", LoginDevicesEnvelope.serializer(),
            token).devices

    suspend fun deleteUserDevice(token: String, userId: String, deviceId: String) {
        // Each id is encoded on its own, so neither one can add path segments.
        send("DELETE", "/admin/users/${userId.encodeURLParameter()}/devices/${deviceId.encodeURLParameter()}", token)
    }

    suspend fun logoutAll(token: String, userId: String) {
        send("POST", "/admin/users/${userId.encodeURLParameter()}/logout-all", token, body = EMPTY)
    }

    suspend fun aiSettings(token: String): AdminAiSettings =
        call("GET", "/admin/ai", AdminAiSettings.serializer(), token)

    /**
     * The key goes in the JSON body, never in the URL or the query.
     */
    suspend fun setAiKey(token: String, key: String): AiKeySaveResult =
        call("PUT", "/admin/ai/key", AiKeySaveResult.serializer(), token,
            body = ServerJson.encodeToString(AiKeyBody.serializer(), AiKeyBody(key)))

    /**
     * Sends "{}"; the key that gets tested is the one the server already holds, not one passed in
     * here.
     */
    suspend fun testAiKey(token: String): AiKeyTest =
        call("POST", "/admin/ai/key/test", AiKeyTest.serializer(), token, body = EMPTY)

    suspend fun deleteAiKey(token: String) {
        send("DELETE", "/admin/ai/key", token)
    }

    /**
     * Returns the limits read from the answer's envelope, not the value passed in.
     */
    suspend fun setAiLimits(token: String, limits: AiLimits): AiLimits =
        call("PUT", "/admin/ai/limits", AiLimitsEnvelope.serializer(), token,
            body = ServerJson.encodeToString(AiLimits.serializer(), limits)).limits

    /**
     * Both bounds go out as URL-encoded query parameters.
     */
    suspend fun aiUsage(token: String, from: String, to: String): AiUsage =
        call("GET", "/admin/ai/usage", AiUsage.serializer(), token, query = mapOf("from" to from, "to" to to))

    // ── transport ──
    private suspend fun <T> call(
        method: String,
        path: String,
        serializer: KSerializer<T>,
        token: String? = null,
        query: Map<String, String?> = emptyMap(),
        body: String? = null,
    ): T {
        // send has already thrown for transport failures and non-2xx statuses, so only the text of
        // a 2xx answer reaches the decoder.
        val text = send(method, path, token, query, body)
        return try {
            // A body that does not match the serializer becomes an UNKNOWN ServerException with
            // the original exception as its cause.
            ServerJson.decodeFromString(serializer, text)
        } catch (e: IllegalArgumentException) {
            // SerializationException is an IllegalArgumentException.
            throw ServerException(
                ServerError(ServerErrorCode.UNKNOWN, "서버 응답을 읽지 못했어요. 앱을 최신으로 업데이트해 주세요."), e,
            )
        }
    }

    /**
     * Returns the raw body of a 2xx answer and throws ServerException in every other case; call
     * and the body-less endpoints both use it.
     */
    private suspend fun send(
        method: String,
        path: String,
        token: String?,
        query: Map<String, String?> = emptyMap(),
        body: String? = null,
    ): String {
        // Entries with a null value are dropped and both key and value are encoded, so
        // mapOf("status" to null, "q" to "a&b") gives "q=a%26b".
        val qs = query.entries.filter { it.value != null }
            .joinToString("&") { "${it.key.encodeURLParameter()}=${it.value!!.encodeURLParameter()}" }
        // Taken before the request so that measureClock can use the middle of the round trip.
        val sentAt = now()
        val response = try {
            client.request {
                // The "?" is added only when at least one parameter is left after filtering.
                url(if (qs.isEmpty()) root + path else "$root$path?$qs")
                this.method = HttpMethod.parse(method)
                accept(ContentType.Application.Json)
                // Without a token no Authorization header is sent, which is how the public calls
                // go out.
                if (token != null) header("Authorization", "Bearer $token")
                if (body != null) setBody(TextContent(body, ContentType.Application.Json))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown unchanged so that a cancelled coroutine is not reported as
            // a NETWORK error.
            throw e
        } catch (e: Exception) {
            throw networkError(e)
        }
        val text = try {
            // Reading the body can fail on its own, for example when the connection drops
            // mid-answer, so it is wrapped the same way.
            response.bodyAsText()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw networkError(e)
        }
        // Runs before the status check, so error answers also update the clock offset.
        measureClock(response.headers["Date"], sentAt)
        if (!response.status.isSuccess()) {
            // errorOf gets the status, the body already read as text, and the raw Retry-After
            // header.
            throw ServerException(errorOf(response.status.value, text, response.headers["Retry-After"]))
        }
        return text
    }

    private fun measureClock(date: String?, sentAt: Long) {
        // A missing or unparseable Date header returns early and keeps the previous offset.
        val server = date?.let { runCatching { it.fromHttpToGmtDate().toJvmDate().time }.getOrNull() } ?: return
        // The header has whole seconds; the local mid-point of the call is the best match.
        val local = (sentAt + now()) / 2
        // With sentAt 10_000 and now 10_400 the local mid-point is 10_200; a server time of 12_000
        // gives 1_800, while 10_900 gives 700, which becomes 0.
        val offset = server - local
        // Inside the header's one-second resolution the clocks count as equal.
        clockOffsetMillis = if (kotlin.math.abs(offset) < 1_000) 0L else offset
    }

    /**
     * The reason is set to REASON_TIMEOUT only when DefaultServerClient.isAnswerTimeout accepts
     * the cause; otherwise it stays null.
     */
    private fun networkError(cause: Exception): ServerException = ServerException(
        ServerError(
            ServerErrorCode.NETWORK,
            ServerMessages.fallback(ServerErrorCode.NETWORK),
            reason = if (DefaultServerClient.isAnswerTimeout(cause)) ServerError.REASON_TIMEOUT else null,
        ),
        cause,
    )

    companion object {
        // Body for POSTs that carry no fields.
        private const val EMPTY = "{}"

        /**
         * Reads an error answer: `{"error":{"code","message","reason","details"}}` or the same keys at
         * the top level. A missing code falls back to the status; a missing message to
         * [ServerMessages.fallback].
         */
        fun errorOf(status: Int, body: String, retryAfter: String?): ServerError {
            // A body that is not JSON, or not a JSON object, leaves root null, so every field
            // below falls back.
            val root = runCatching { ServerJson.parseToJsonElement(body).jsonObject }.getOrNull()
            // A nested "error" object wins; otherwise the top-level object itself is read.
            val obj = (root?.get("error") as? JsonObject) ?: root
            // Only primitives count, and blank or null values are treated as missing.
            fun text(key: String) = (obj?.get(key) as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            // fromWire gets the status so that it can pick a code when the body has none.
            val code = ServerErrorCode.fromWire(text("code"), status)
            // Only whole seconds are read, so " 30 " gives 30 and the HTTP-date form of
            // Retry-After gives null.
            val retry = retryAfter?.trim()?.toLongOrNull()
            // details is kept only when it is a JSON object; any other shape becomes null.
            return ServerError(
                code = code,
                message = text("message") ?: ServerMessages.fallback(code, retry),
                httpStatus = status,
                retryAfterSeconds = retry,
                reason = text("reason"),
                details = obj?.get("details") as? JsonObject,
            )
        }
    }
}
