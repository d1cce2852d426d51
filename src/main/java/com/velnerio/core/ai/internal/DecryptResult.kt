/*
 * A decryption outcome is either the plaintext or one of two failure objects.
 */
package com.velnerio.core.ai.internal

internal sealed interface DecryptResult {
    class Ok(val plain: String) : DecryptResult {
        // toString 隐去明文。
        override fun toString(): String = "Ok(***)"
    }

    data object Transient : DecryptResult

    data object Permanent : DecryptResult
}
