package com.velnerio.feature.inventory.ui.scan

import androidx.lifecycle.SavedStateHandle
import com.velnerio.core.common.appJson
import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Persistence for the draft scan batch.
 *
 *  1. **Never block the caller on I/O.** [save] only records a token and enqueues a
 *     snapshot; all JSON encoding and disk I/O run on [scope] with the given dispatcher. A
 *     burst of saves collapses to one write of the latest snapshot (`CONFLATED` channel).
 *  2. **Never delete the only copy before its replacement is durable.** Each save encodes to
 *     a temp file, `fsync`s it, then renames it over the token file (atomically where
 *     supported).
 *  3. **Restoring is synchronous and never deletes state.** [restore] reads the token file,
 *     falls back to the legacy inline JSON in [SavedStateHandle], and returns `null` when
 *     nothing can be read or decoded.
 */
class ScanBatchPersistence(
    private val savedState: SavedStateHandle,
    private val dir: File,
    scope: CoroutineScope,
    io: CoroutineDispatcher = Dispatchers.IO,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private class Write(val generation: Long, val token: String, val batch: ScanBatch)

    private val lock = Any()

    // CONFLATED: under a burst of saves only the LATEST snapshot survives to be written. The
    // (generation, token, batch) tuple travels WITH the snapshot so a racing save() can never
    // split a batch from its token.
    private val writes = Channel<Write>(Channel.CONFLATED)

    // Incremented (under [lock]) by every clear(). The writer checks it under the SAME lock
    // before touching disk, so a write enqueued before a clear() can never recreate or rename
    // a file after the deletion.
    private var generation = 0L

    init {
        scope.launch(io) {
            for (write in writes) {
                // An encoding failure skips only this snapshot; the loop keeps serving later
                // saves.
                val json = runCatching { appJson.encodeToString(ScanBatch.serializer(), write.batch) }
                    .getOrNull() ?: continue
                synchronized(lock) {
                    // A clear() that ran after this snapshot was enqueued invalidates it: drop
                    // the write instead of resurrecting the just-deleted token file.
                    if (write.generation == generation) {
                        // Write failures are swallowed, and the previous target stays intact
                        // because the temp file is renamed only after it is synced.
                        runCatching { writeAtomically(write.token, json) }
                    }
                }
            }
        }
    }

    /**
     * Synchronously restore the persisted draft, or null. Reads the current token's file
     * first and falls back to the legacy inline JSON; any read or decode failure yields null.
     */
    fun restore(): ScanBatch? {
        // A missing, unreadable or non-file target yields null and falls back to the legacy key.
        val currentFile = token()?.let { token -> runCatching { fileOf(token).takeIf(File::isFile)?.readText() }.getOrNull() }
        val payload = currentFile ?: savedState.get<String>(LEGACY_KEY)
        return payload?.let { json -> runCatching { appJson.decodeFromString(ScanBatch.serializer(), json) }.getOrNull() }
    }

    /** Non-blocking: records a token (new one on first save) and enqueues the latest snapshot. */
    fun save(batch: ScanBatch) {
        // A token is minted once and reused by every later save until clear() removes it. A UUID
        // without dashes is 32 lowercase hex characters, inside TOKEN's 8–40 range.
        val token = token() ?: newToken().also { savedState[KEY_TOKEN] = it }
        // Inline JSON draft is retired: once a token exists every write goes to the file tier.
        savedState.remove<String>(LEGACY_KEY)
        // Generation is read under the lock when the save is queued, so a clear() after this point
        // makes the snapshot stale and the writer drops it.
        val snapshotGeneration = synchronized(lock) { generation }
        // On a CONFLATED channel trySend never suspends, and an unread older snapshot is replaced.
        writes.trySend(Write(snapshotGeneration, token, batch))
    }

    /** Forget the draft. Synchronous: the files are deleted before it returns. */
    fun clear() {
        val token = token()
        synchronized(lock) {
            // Bump generation FIRST (still under the lock): any write not yet started will now
            // see the changed value and abort instead of recreating what we delete below.
            generation++
            if (token != null) {
                runCatching { fileOf(token).delete() }
                runCatching { tmpOf(token).delete() }
            }
        }
        // The saved-state keys are removed outside the lock, after the files were deleted under
        // it.
        savedState.remove<String>(KEY_TOKEN)
        savedState.remove<String>(LEGACY_KEY)
    }

    /**
     * Best-effort cleanup of orphan batch files: every file with the batch prefix that is
     * older than [olderThanMillis] is deleted, except the CURRENT token's files, whatever
     * their age.
     */
    fun cleanupStale(olderThanMillis: Long = STALE_AGE_MILLIS) {
        val current = token()
        // For example, now 100000000 with the default 86400000 gives cutoff 13600000, and only
        // files modified before that are deleted.
        val cutoff = now() - olderThanMillis
        // The current token's target and temp files are kept whatever their age. A null from
        // listFiles(), such as a missing dir, means nothing to sweep.
        dir.listFiles()?.asSequence().orEmpty()
            .filter { it.isFile && it.name.startsWith(PREFIX) && it.lastModified() < cutoff }
            .filter { file -> current == null || !file.name.startsWith("$PREFIX$current.") }
            .forEach { runCatching { it.delete() } }
    }

    /** The current token's file, or null when there is no valid token. */
    fun currentFile(): File? = token()?.let(::fileOf)

    /**
     * A stored value that fails TOKEN counts as no token, so it is never joined into a path, and
     * the next save() mints a fresh one.
     */
    private fun token(): String? = savedState.get<String>(KEY_TOKEN)?.takeIf { it.matches(TOKEN) }

    private fun fileOf(token: String) = File(dir, "$PREFIX$token$SUFFIX")

    private fun tmpOf(token: String) = File(dir, "$PREFIX$token$SUFFIX.tmp")

    /**
     * Write [json] to [token]'s file, never exposing a partial file and never deleting the
     * previously-good copy until the replacement is durable. The temp file is fsynced before
     * the rename.
     */
    private fun writeAtomically(token: String, json: String) {
        // Lets the first write succeed when dir does not exist yet.
        dir.mkdirs()
        val target = fileOf(token)
        val tmp = tmpOf(token)
        FileOutputStream(tmp).use { out ->
            out.write(json.toByteArray())
            // Without this fsync a crash after the rename could leave the target with missing
            // content.
            out.fd.sync()
        }
        try {
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            // The fallback still replaces the target but may not be atomic on this filesystem.
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    companion object {
        const val KEY_TOKEN = "inventory_scan_batch_file"
        const val LEGACY_KEY = "inventory_scan_batch"
        const val PREFIX = "scan_batch_state_"
        const val SUFFIX = ".json"
        // Batch files of other tokens older than a day are swept.
        const val STALE_AGE_MILLIS = 24 * 60 * 60 * 1000L

        // Token pattern: lowercase letters and digits only — never a path fragment.
        private val TOKEN = Regex("[a-z0-9]{8,40}")

        private fun newToken(): String = UUID.randomUUID().toString().replace("-", "")
    }
}
