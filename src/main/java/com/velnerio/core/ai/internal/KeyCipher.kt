package com.velnerio.core.ai.internal

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.velnerio.core.server.platform.isPermanentVaultFailure
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.ProviderException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Seals the users' API keys with a non-exportable AES-GCM key in `AndroidKeyStore`.
 * Blob: `v1:<base64 iv>:<base64 ciphertext+tag>`, bound to the caller's AAD (per provider).
 */
internal class KeyCipher(private val alias: String = ALIAS) {

    /** Throws when the keystore cannot seal; a permanently broken key is replaced once. */
    fun encrypt(plain: String, aad: String): String {
        var recreated = false
        while (true) {
            try {
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(Cipher.ENCRYPT_MODE, secretKey())
                cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
                val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
                val b64 = Base64.getEncoder()
                return "$VERSION:${b64.encodeToString(cipher.iv)}:${b64.encodeToString(ct)}"
            } catch (e: Exception) {
                if ((e is GeneralSecurityException || e is ProviderException) && isPermanentVaultFailure(e) && !recreated) {
                    runCatching { keyStore().deleteEntry(alias) }
                    recreated = true
                    continue
                }
                throw e
            }
        }
    }

    /** [DecryptResult.Permanent] for a blob that can never open again; [DecryptResult.Transient] otherwise. */
    fun decrypt(blob: String, aad: String): DecryptResult {
        val parts = blob.split(':')
        if (parts.size != 3 || parts[0] != VERSION) return DecryptResult.Permanent
        val (iv, ct) = try {
            val dec = Base64.getDecoder()
            dec.decode(parts[1]) to dec.decode(parts[2])
        } catch (e: IllegalArgumentException) {
            return DecryptResult.Permanent
        }
        return try {
            val key = keyStore().getKey(alias, null) as? SecretKey ?: return DecryptResult.Permanent
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
            DecryptResult.Ok(String(cipher.doFinal(ct), Charsets.UTF_8))
        } catch (e: Exception) {
            if (isPermanentVaultFailure(e)) DecryptResult.Permanent else DecryptResult.Transient
        }
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    private fun secretKey(): SecretKey =
        (keyStore().getKey(alias, null) as? SecretKey) ?: KeyGenerator
            .getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            .apply {
                init(
                    KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(true)
                        .build(),
                )
            }.generateKey()

    private companion object {
        const val VERSION = "v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val ALIAS = "velnerio.ai.keys.v1"
        const val TAG_BITS = 128
    }
}

/** What to do with a stored key after trying to open it. */
internal fun storedKeyAction(result: DecryptResult): StoredKeyAction = when (result) {
    is DecryptResult.Ok -> StoredKeyAction.USE
    DecryptResult.Permanent -> StoredKeyAction.WIPE
    DecryptResult.Transient -> StoredKeyAction.KEEP
}
