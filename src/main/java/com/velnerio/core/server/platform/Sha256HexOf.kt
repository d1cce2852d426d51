/*
 * Streams a file through SHA-256 in 64 KiB chunks, so large files never load whole, and returns
 * the digest as lowercase hex.
 */
package com.velnerio.core.server.platform

import java.io.File
import java.security.MessageDigest

/** 파일의 SHA-256 을 소문자 hex 문자열로 계산한다. */
internal fun sha256HexOf(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            digest.update(buf, 0, n)
        }
    }
    // Each byte becomes two hex digits, so the 32-byte digest always yields 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
