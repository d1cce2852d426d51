/*
 * Turns loosely typed JSON primitives into Long values: epochMillis yields millisecond timestamps,
 * long yields rounded counts. Each tries the primitive's integer form first, then its floating
 * form, then its trimmed text, and returns null once nothing parses.
 */
package com.velnerio.core.server.model

import kotlin.math.round
import kotlin.time.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * 宽松地把 JSON 数值/字符串解析成 Long：整数、浮点、数字字符串都能接受。
 */
object LenientValues {
    /**
     * 把 JSON 数值/字符串解析成一个 Long 时间戳（毫秒）。
     *
     * 同时接受：
     *   - 原生 Long（`1778546567000`）
     *   - 浮点（`1778546567.0`）→ 直接截断取整
     *   - 数字字符串
     *   - ISO 8601 字符串
     *
     * 落在 1 到 SECONDS_LIMIT（不含）之间的数值当作秒，×1000 转成毫秒。
     * 空字符串或认不出的内容返回 null。
     */
    fun epochMillis(primitive: JsonPrimitive): Long? {
        if (primitive is JsonNull) return null
        // 1778546567 is read as seconds and becomes 1778546567000, while 1778546567000 passes
        // unchanged; zero and negatives also pass unchanged.
        primitive.longOrNull?.let { return if (it in 1..99_999_999_999L) it * 1000L else it }
        primitive.doubleOrNull?.let {
            val l = it.toLong()
            return if (l in 1..99_999_999_999L) l * 1000L else l
        }
        val text = primitive.content.trim()
        if (text.isEmpty()) return null
        text.toLongOrNull()?.let { return if (it in 1..99_999_999_999L) it * 1000L else it }
        // A malformed date string throws inside Instant.parse, and runCatching turns that into
        // null.
        return runCatching { Instant.parse(text).toEpochMilliseconds() }.getOrNull()
    }

    /** 浮点按就近取整（.5 取偶）；字符串会去掉千分位逗号。 null/解析失败返回 null。 */
    fun long(primitive: JsonPrimitive): Long? {
        if (primitive is JsonNull) return null
        primitive.longOrNull?.let { return it }
        primitive.doubleOrNull?.let { return round(it).toLong() }
        // "1,234.5" becomes 1234.5 and rounds to 1234.
        return primitive.content.trim().replace(",", "").toDoubleOrNull()?.let { round(it).toLong() }
    }

    private const val SECONDS_LIMIT = 100_000_000_000L // 小于此值的时间戳当成秒，以上的都当成毫秒。
}
