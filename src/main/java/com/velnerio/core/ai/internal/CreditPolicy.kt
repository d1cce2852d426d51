/*
 * Decides whether a cached credit status must be checked again.
 */
package com.velnerio.core.ai.internal

import com.velnerio.core.ai.CreditStatus

// 判断缓存的余额状态是否需要重新检查。
internal object CreditPolicy {
    // 非 OK 状态的重检间隔；OK 状态使用调用方传入的 okMillis。
    const val RECHECK_NOT_OK_MILLIS = 15 * 60_000L

    fun isStale(
        status: CreditStatus,
        checkedAt: Long,
        now: Long,
        okMillis: Long,
    ): Boolean {
        // A checkedAt of zero or less, or a clock now earlier than checkedAt, always counts as
        // stale.
        if (checkedAt <= 0L || now < checkedAt) return true
        val age = now - checkedAt
        val ttl = if (status == CreditStatus.OK) okMillis else RECHECK_NOT_OK_MILLIS
        // The comparison is strict: a non-OK status aged exactly 15 minutes is still fresh, while
        // one aged 15 minutes plus 1 ms is stale.
        return age > ttl
    }
}
