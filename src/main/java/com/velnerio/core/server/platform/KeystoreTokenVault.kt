package com.velnerio.core.server.platform

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import com.velnerio.core.server.TokenVault
import com.velnerio.core.server.TokenVaultUnavailableException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.ProviderException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android Keystore-backed [TokenVault]. The AES-GCM key is generated in `AndroidKeyStore`
 * and is **non-exportable**; the encrypted session blob is persisted through an [AtomicFile] in the
 * app-private `noBackupFilesDir` (excluded from Android auto-backup), so the session token is never
 * in plaintext on disk. The blob format is `v1:<base64 iv>:<base64 ciphertext+tag>` with the fixed
 * AEAD additional data; the IV is generated fresh per encryption.
 *
 * Reads treat a permanent vault failure as an absent session (`null`), while a transient one is
 * retried twice and then surfaced as [TokenVaultUnavailableException] (persisted blob intact).
 */
public class KeystoreTokenVault(
    context: Context,
    private val alias: String = DEFAULT_ALIAS,
    fileName: String = DEFAULT_FILE,
) : TokenVault {

    private val file = AtomicFile(File(context.applicationContext.noBackupFilesDir, fileName))
    private val lock = Any()

    override suspend fun read(): String? = withContext(Dispatchers.IO) {
        // One lock serialises read, write and clear, so recreating a key in encrypt never overlaps
        // a decrypt in this instance.
        synchronized(lock) {
            val bytes = try {
                file.readFully()
            } catch (notFound: FileNotFoundException) {
                // No file yet means no stored session, not a failure.
                return@synchronized null
            } catch (io: IOException) {
                // Other IO errors are surfaced rather than read as an absent session, so callers
                // do not drop a session that may still be on disk.
                throw TokenVaultUnavailableException("session file unreadable", io)
            }
            decrypt(String(bytes, Charsets.UTF_8))
        }
    }

    override suspend fun write(value: String) {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                // Encrypt (with the bounded transient retry) before the AtomicFile write starts;
                // only the final blob write happens inside the write transaction.
                val blob = encryptWithRetry(value)
                val out = file.startWrite()
                try {
                    out.write(blob.toByteArray(Charsets.UTF_8))
                    file.finishWrite(out)
                } catch (io: IOException) {
                    // failWrite discards the partial file and leaves the previous blob in place;
                    // the error still reaches the caller.
                    file.failWrite(out)
                    throw io
                }
            }
        }
    }

    override suspend fun clear() {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                // Only the blob is removed; the keystore key stays, so the next write reuses it.
                file.delete()
            }
        }
    }

    private fun encryptWithRetry(plain: String): String {
        var keyRecreated = false
        var transientAttempts = 0
        while (true) {
            try {
                return encrypt(plain)
            } catch (e: Exception) {
                // Only keystore and crypto failures are retried; anything else propagates
                // unchanged.
                if (e !is GeneralSecurityException && e !is ProviderException) throw e
                if (isPermanentVaultFailure(e)) {
                    // A permanent failure gets one key deletion and a fresh key. Blobs sealed with
                    // the old key can no longer be decrypted after that.
                    if (keyRecreated) throw e
                    deleteKey()
                    keyRecreated = true
                    continue
                }
                // With TRANSIENT_RETRIES = 2 there are up to three attempts, sleeping 50 ms then
                // 100 ms, while the lock stays held.
                if (transientAttempts >= TRANSIENT_RETRIES) {
                    throw TokenVaultUnavailableException("keystore temporarily unavailable", e)
                }
                transientAttempts++
                Thread.sleep(50L * transientAttempts)
            }
        }
    }

    private fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        cipher.updateAAD(AAD)
        val ciphertext = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        val b64 = Base64.getEncoder()
        // cipher.iv is the random IV chosen by init. Standard Base64 never contains ':', so
        // decrypt's split yields exactly three parts.
        return "$VERSION:${b64.encodeToString(cipher.iv)}:${b64.encodeToString(ciphertext)}"
    }

    private fun decrypt(blob: String): String? {
        val parts = blob.split(':')
        // An unknown version or malformed layout reads as no session.
        if (parts.size != 3 || parts[0] != VERSION) return null
        val (iv, ciphertext) = try {
            val dec = Base64.getDecoder()
            dec.decode(parts[1]) to dec.decode(parts[2])
        } catch (e: IllegalArgumentException) {
            return null
        }
        var retries = 0
        while (true) {
            try {
                // A missing key reads as no session; decrypt never creates one.
                val key = keyStore().getKey(alias, null) as? SecretKey ?: return null
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
                cipher.updateAAD(AAD)
                return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
            } catch (e: Exception) {
                // Unlike encrypt, any exception type reaches this check, and a permanent failure
                // never deletes the key here.
                if (isPermanentVaultFailure(e)) return null
                if (retries >= TRANSIENT_RETRIES) {
                    throw TokenVaultUnavailableException("keystore temporarily unavailable", e)
                }
                retries++
                Thread.sleep(50L * retries)
            }
        }
    }

    private fun keyStore(): KeyStore =
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    private fun deleteKey() {
        // A failed deletion is ignored; the retried encrypt surfaces any remaining problem.
        runCatching { keyStore().deleteEntry(alias) }
    }

    private fun secretKey(): SecretKey {
        val ks = keyStore()
        return (ks.getKey(alias, null) as? SecretKey) ?: run {
            val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            kg.init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    // The IV is ALWAYS generated at encrypt time and stored with the blob, so the
                    // caller must never supply one (a fixed-IV GCM misuse would be catastrophic).
                    .setRandomizedEncryptionRequired(true)
                    .build(),
            )
            kg.generateKey()
        }
    }

    private companion object {
        const val VERSION: String = "v1"
        const val TRANSFORMATION: String = "AES/GCM/NoPadding"
        const val ANDROID_KEYSTORE: String = "AndroidKeyStore"
        const val DEFAULT_ALIAS: String = "velnerio.server.session.v1"
        const val DEFAULT_FILE: String = "flex_server_session.v1"
        const val TAG_BITS: Int = 128
        const val TRANSIENT_RETRIES: Int = 2
        // Fixed AEAD additional data binds the blob to its purpose; the IV alone is per-blob.
        val AAD = "velnerio.server.session".toByteArray(Charsets.UTF_8)
    }
}
