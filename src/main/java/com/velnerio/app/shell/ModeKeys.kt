package com.velnerio.app.shell

/** 模式 key —— 用来索引 ModeConfig。 */
object ModeKeys {
    /**
     * Each key appears once in priority below, ADMIN highest.
     */
    const val ADMIN = "admin"
    const val STAFF = "staff"
    const val PRO = "pro"
    const val MEMBER = "member"

    /** 优先级 (高 → 低)。 */
    val priority = listOf(ADMIN, STAFF, PRO, MEMBER)
}
