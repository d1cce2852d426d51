package com.velnerio.core.server.model

/**
 * The Korean line to show for an [AiKeyTest].
 *
 * Prefers [AiKeyTest.message] when it is not blank and only falls back
 * to [AiKeyTest.reason] for the handful of conditions it names.
 */
object AiKeyTestText {

    /** Short result, e.g. "연결됐어요 ✓ (모델 응답 0.8초)" or the failure reason. */
    fun result(test: AiKeyTest): String {
        if (test.ok) {
            val secs = test.ms?.let { seconds(it) }
            val tail = if (secs != null) " (모델 응답 $secs)" else ""
            return "연결됐어요 ✓$tail"
        }
        // A blank message falls through to the reason text; success never shows the message.
        test.message?.takeIf { it.isNotBlank() }?.let { return it }
        return fallback(test.reason)
    }

    /** Save result phrased around whether the key itself was stored. */
    fun afterSave(result: AiKeySaveResult): String {
        // With no test result, only the save is reported.
        val test = result.test ?: return "키를 저장했어요."
        val head = if (test.ok) "키를 저장했어요. " else "키는 저장했지만 AI 연결에 문제가 있어요. "
        return head + result(test)
    }

    /** Confirmation line for the "마지막 확인" row. */
    fun last(test: AiKeyTest, time: String): String =
        listOf("마지막 확인", time.ifBlank { null }, "·", result(test))
            .filterNotNull()
            .joinToString(" ")

    /** Milliseconds as seconds with one decimal place → "0.8초". */
    fun seconds(ms: Long): String {
        // Rounds to the nearest tenth and never shows zero: 849 ms gives 8 tenths ("0.8초"), 850
        // gives 9, and 0 or negative ms gives "0.1초".
        val tenths = ((ms.coerceAtLeast(0) + 50) / 100).coerceAtLeast(1)
        return "${tenths / 10}.${tenths % 10}초"
    }

    /**
     * A null or unknown reason gets the generic line.
     */
    private fun fallback(reason: String?): String = when (reason) {
        "ai_key_missing"     -> "AI 키가 아직 없어요."
        "ai_key_invalid"     -> "키가 맞지 않아요. Anthropic 콘솔에서 키를 다시 복사해 넣어 주세요."
        "ai_no_credit"       -> "AI 계정의 크레딧(잔액)이 부족해요. Anthropic 콘솔의 결제(Billing)에서 충전해 주세요."
        "ai_rate_limited"    -> "AI 사용 속도 한도에 걸렸어요. 1~2분 뒤에 다시 확인해 주세요."
        "ai_unreachable"     -> "AI 서버에 연결하지 못했어요. 잠시 뒤에 다시 확인해 주세요."
        "ai_overloaded"      -> "AI 서버가 지금 붐벼요. 잠시 뒤에 다시 확인해 주세요."
        else                 -> "AI 연결을 확인하지 못했어요. 잠시 뒤에 다시 해 주세요."
    }
}
