package com.velnerio.feature.contract.server

/**
 * Clock object returning wall-clock milliseconds, usable wherever a () -> Long is expected.
 */
object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
