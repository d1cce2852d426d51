package com.velnerio.core.ai.internal

import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.AiProvider
import java.time.Duration
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.ceil

/**
 * HTTP status + 표준 헤더 + 바디의 `error.type`/`error.code`/상태 코드 문맥 → [AiError].
 *
 * [model] 이 주어지면 403 모델 접근 거부를 [AiError.ModelUnavailable] 로 분류한다
 * (그 외 403 권한 거절은 [AiError.PermissionDenied]).
 *
 * @param model 이 액터가 요청한 모델 id. 미지정 시 403 모델 접근 거부도 일반 권한 거절로 분류된다.
 */
internal object ErrorClassifier {

    /** 본문 그대로를 에러 문자열에 풀지 않도록 자른다. */
    private const val MAX_DETAIL = 300

    fun classify(
        provider: AiProvider,
        status: Int,
        type: String?,
        code: String?,
        message: String?,
        retryAfterSeconds: Long? = null,
        model: String? = null,
    ): AiError {
        // All matching below is case-insensitive because message, type and code are lowercased
        // once here.
        val lower = message.orEmpty().lowercase()
        val t = type.orEmpty().lowercase()
        val c = code.orEmpty().lowercase()
        // This is null when the message is null or blank, otherwise at most 300 characters.
        val detail = message?.takeIf { it.isNotBlank() }?.take(MAX_DETAIL)

        return when {
            // Branches are checked in order and the first match wins, so a 401 or an
            // authentication error is always reported as InvalidKey, whatever the body says about
            // credit or limits.
            status == 401 || t == "authentication_error" || c == "invalid_api_key" ->
                AiError.InvalidKey(provider)

            // This sits before the rate-limit branch, so a 429 that carries `insufficient_quota`
            // or a credit message becomes InsufficientCredit, not RateLimited.
            isCreditExhausted(status, t, c, lower) ->
                AiError.InsufficientCredit(provider, detail)

            status == 429 || t == "rate_limit_error" || c == "rate_limit_exceeded" ->
                AiError.RateLimited(provider, retryAfterSeconds)

            // 요청한 모델 접근 거부(403). 일반 권한 거절보다 먼저 식별한다.
            // [model] 이 없으면 모델을 특정할 수 없어 일반 분류로 흘려보낸다.
            status == 403 && model != null && isModelAccessDenied(c, lower) ->
                AiError.ModelUnavailable(provider, model)

            // 403 permission_error — error.message 를 함께 넘겨 원인을 보여준다.
            status == 403 || t == "permission_error" -> AiError.PermissionDenied(provider, detail)

            // 404 not_found_error — 보통 모델 문제라 model 미상이어도 ModelUnavailable 로 분류한다.
            // 단 본문에 모델 언급이 없고 model 도 없는 순수 404 라면 Unknown 으로 흘려보낸다.
            status == 404 || t == "not_found_error" || c == "model_not_found" -> {
                // With type `not_found_error`, mentionsModel is always true. Only a bare 404 with
                // no model hint in the body or code, and no [model] given, falls to Unknown.
                if (status == 404 && !mentionsModel(lower, c, t) && model == null) {
                    AiError.Unknown(provider, detail)
                } else {
                    // Without [model] this passes an empty string as the model id.
                    AiError.ModelUnavailable(provider, model.orEmpty())
                }
            }

            // Every 413 counts as an image problem, whatever the body says.
            status == 413 || t == "request_too_large" -> AiError.ImageProblem(provider, detail)

            // 이미지 입력 문제(형식/크기/디코드) — 일반 400 분류보다 먼저 식별한다.
            status == 400 && isImageProblem(lower, c) -> AiError.ImageProblem(provider, detail)

            // 요청한 모델의 미존재/미지원 → "모델 선택 필요" 상태. 일반 400 보다 먼저 식별한다.
            status == 400 && isModelProblem(lower, c) -> AiError.ModelUnavailable(provider, model.orEmpty())

            // 과부하(529/503 또는 overloaded_error)는 재시도 대상으로 분류한다.
            status == 529 || status == 503 || t == "overloaded_error" -> AiError.Overloaded(provider)

            status == 408 -> AiError.Network(provider, detail ?: "timeout")

            status == 502 || status == 504 -> AiError.Overloaded(provider) // 게이트웨이 일시 장애 → 재시도 취급

            // This catches 5xx codes not matched above, with the detail appended, e.g. "HTTP 500 ·
            // boom", or just "HTTP 500".
            status >= 500 -> AiError.Unknown(provider, "HTTP $status" + (detail?.let { " · $it" } ?: ""))

            else -> AiError.Unknown(provider, detail ?: "HTTP $status")
        }
    }

    /**
     * 잔액 부족(결제 한도 초과) 판정. HTTP 402 를 1차 신호로 삼고, type/code/메시지로 보강한다.
     * `insufficient_quota` 도 포함.
     */
    fun isCreditExhausted(status: Int, type: String, code: String, lowerMessage: String): Boolean {
        if (status == 402) return true
        if (type == "billing_error" || type == "insufficient_quota") return true
        if (code == "insufficient_quota" || code == "billing_hard_limit_reached" ||
            code == "billing_not_active" || code == "enforced_spend_limit_reached"
        ) return true
        return lowerMessage.contains("credit balance") ||
            lowerMessage.contains("exceeded your current quota") ||
            lowerMessage.contains("billing hard limit") ||
            lowerMessage.contains("usage limit") ||
            lowerMessage.contains("spend limit")
    }

    /**
     * 요청한 모델에 대한 접근 거부 판정. code `model_not_found` 이거나 본문에
     * "does not have access to model" 또는 "model" + "do not have access" 가 있으면 true.
     */
    fun isModelAccessDenied(code: String?, message: String?): Boolean {
        val c = code.orEmpty().lowercase()
        val m = message.orEmpty().lowercase()
        return c == "model_not_found" ||
            m.contains("does not have access to model") ||
            (m.contains("model") && m.contains("do not have access"))
    }

    /**
     * 바디/코드에 "모델"을 가리키는 언급이 있는지. 404 가 모델 문제인지 순수 URL 404 인지
     * 구분하는 데 쓴다 — 전자만 [AiError.ModelUnavailable] 로, 후자는 Unknown 으로 흘려보낸다.
     */
    private fun mentionsModel(message: String, code: String, type: String): Boolean =
        message.contains("model") || code.contains("model") || type == "not_found_error"

    /** 바디에 키워드가 하나라도 있으면 true. 소문자로 비교한다. */
    fun mentionsAny(message: String?, vararg needles: String): Boolean {
        val m = message.orEmpty().lowercase()
        // Only the message is lowercased, so needles must be given in lowercase to match.
        return needles.any { it in m }
    }

    /** 400 본문이 이미지(미디어) 입력 문제인지 식별한다. */
    private fun isImageProblem(message: String, code: String): Boolean =
        code.contains("image") || "image" in message || "media_type" in message || "base64" in message

    /**
     * 바디/코드가 모델 자체의 문제(미존재·미지원·접근 거부)를 가리키는지 식별한다.
     * 과부하 분기보다 먼저 잡아 모델 선택 필요 상태로 보낸다.
     */
    private fun isModelProblem(message: String, code: String): Boolean =
        code == "model_not_found" ||
            ("model" in message &&
                ("does not exist" in message || "not found" in message ||
                    "not supported" in message || "do not have access" in message))

    /**
     * 재시도 대기 시간(초). `retry-after-ms` 를 우선하고, 없으면 `retry-after` 의 초 값 또는
     * RFC 1123 날짜를 [now] 기준으로 해석한다. 해석할 수 없거나 음수면 null.
     */
    fun parseRetryAfter(
        retryAfter: String?,
        retryAfterMs: String? = null,
        now: ZonedDateTime = ZonedDateTime.now(),
    ): Long? {
        // `retry-after-ms` wins and is rounded up, e.g. "1500" gives 2. A negative or non-numeric
        // value falls through to `retry-after`.
        retryAfterMs?.trim()?.toDoubleOrNull()?.let { ms ->
            if (ms >= 0.0) return ceil(ms / 1000.0).toLong()
        }
        val value = retryAfter?.trim().orEmpty()
        if (value.isEmpty()) return null
        // Seconds are rounded up, e.g. "0.2" gives 1. A negative number returns null without
        // trying the date form.
        value.toDoubleOrNull()?.let { seconds ->
            return if (seconds >= 0.0) ceil(seconds).toLong() else null
        }
        return runCatching {
            val time = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
            // A date already in the past gives 0. An unparsable value gives null through
            // runCatching.
            Duration.between(now, time).seconds.coerceAtLeast(0L)
        }.getOrNull()
    }
}
