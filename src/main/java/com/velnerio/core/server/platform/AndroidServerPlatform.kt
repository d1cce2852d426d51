/*
 * Classifies keystore failures as permanent or transient, and wires the Android HTTP clients into
 * the server and media clients. isPermanentVaultFailure scans the cause chain for invalidated
 * keys, then judges the top exception itself, passing an UnrecoverableKeyException's cause to
 * isPermanentKeystoreCause.
 */
package com.velnerio.core.server.platform

import android.content.Context
import android.os.Build
import android.security.keystore.KeyPermanentlyInvalidatedException
import com.velnerio.core.server.DefaultServerClient
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.ServerApi
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.SessionManager
import java.io.File
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.ProviderException
import java.security.UnrecoverableKeyException
import javax.crypto.BadPaddingException

/**
 * True when a keystore failure is permanent and the wrapped session can
 * never be used again.
 */
fun isPermanentVaultFailure(e: Throwable): Boolean {
    // KeyPermanentlyInvalidatedException is permanent no matter the SDK
    // version; check it anywhere in the cause chain.
    if (generateSequence(e) { current ->
            val next = current.cause
            // A self-referencing cause ends the sequence, and take(8) caps the scan at eight
            // throwables, so cyclic chains cannot loop forever.
            if (next != null && next !== current) next else null
        }.take(8).any { it is KeyPermanentlyInvalidatedException }
    ) return true

    // Only the top exception is matched here, so a BadPaddingException that appears only as a
    // nested cause yields false.
    return when (e) {
        is BadPaddingException -> true
        is InvalidAlgorithmParameterException -> true
        is UnrecoverableKeyException -> isPermanentKeystoreCause(e.cause)
        else -> false
    }
}

private fun isPermanentKeystoreCause(cause: Throwable?): Boolean = when (cause) {
    null -> true // missing cause → treat as unrecoverable
    is KeyStoreException, is ProviderException -> false
    else -> if (cause.javaClass.name == "android.security.KeyStoreException") {
        // The platform exception is matched by class name and checked only on SDK 33 and above; on
        // older SDKs this returns false, which treats the failure as transient.
        Build.VERSION.SDK_INT >= 33 &&
            !(cause as android.security.KeyStoreException).isTransientFailure
    } else {
        true
    }
}

/** Android [ServerApi]. */
fun androidServerApi(baseUrl: String): ServerApi =
    ServerApi(baseUrl, AndroidServerHttp.create())

/** Android [ServerClient]. */
fun androidServerClient(baseUrl: String, session: SessionManager): ServerClient =
    DefaultServerClient(
        baseUrl,
        session,
        AndroidServerHttp.create(),
        AndroidServerHttp.createTransfer(),
        AndroidServerHttp.createLong(),
    )

/** Android [MediaClient]: disk-backed, shrinking oversized images with
 *  [AndroidImageShrinker]. */
fun androidMediaClient(context: Context, client: ServerClient): MediaClient {
    val app = context.applicationContext
    // Shrunk copies use a separate cache subfolder from the media cache.
    val shrinker = AndroidImageShrinker(File(app.cacheDir, "media_shrink"))
    return FileMediaClient(
        client = client,
        cacheDir = File(app.cacheDir, "media"),
        shrink = { source, limit -> shrinker.shrink(source, limit) },
    )
}
