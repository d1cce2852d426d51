package com.velnerio.feature.contract.data

import java.util.concurrent.atomic.AtomicBoolean

/** 고아 파일 정리 1회 실행 가드. */
object OrphanCleanupGate {
    /**
     * compareAndSet lets exactly one caller win, even when several threads call tryStart at once.
     */
    private val started = AtomicBoolean(false)
    /** 정리를 시작해도 되면 true(reset 전까지 다시 호출하면 false). */
    fun tryStart(): Boolean = started.compareAndSet(false, true)
    /** 시작 상태를 되돌린다. */
    internal fun reset() = started.set(false)
}
