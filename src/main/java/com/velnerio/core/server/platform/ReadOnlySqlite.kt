package com.velnerio.core.server.platform

import android.database.Cursor
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import com.velnerio.core.server.MigrationReadException
import java.io.File

/**
 * Helpers for reading a source database read-only. A failure to open or read
 * the file surfaces as a typed, user-facing [MigrationReadException].
 */
internal object ReadOnlySqlite {

    /**
     * An error handler that never deletes anything, so a source file that
     * fails to open is left exactly as it was instead of being removed by the
     * default handler.
     */
    private val keepFile by lazy {
        DatabaseErrorHandler { /* keep the file */ }
    }

    /**
     * Opens [file] read-only, runs [block] against it, and always closes it.
     * Any failure to open or read the source surfaces as a
     * [MigrationReadException]; the source file is never modified. A database
     * whose version exceeds [newestVersion] is refused without running [block]
     * against it.
     */
    inline fun <T> read(file: File, what: String, newestVersion: Int, block: (SQLiteDatabase, Int) -> T): T {
        val db = try {
            // OPEN_READONLY plus keepFile means a failed open leaves the file in place.
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY, keepFile)
        } catch (e: Exception) {
            throw MigrationReadException("이 폰의 $what 파일을 열지 못했어요. 파일은 그대로 두었어요.", e)
        }
        return try {
            val version = db.version
            // Checked before block runs, so a newer schema is never read with an older layout.
            if (version > newestVersion) {
                throw MigrationReadException("이 폰의 $what 파일이 이 앱보다 새 버전이에요. 앱을 업데이트한 뒤 다시 해 주세요.")
            }
            try {
                block(db, version)
            } catch (e: MigrationReadException) {
                throw e
            } catch (e: Exception) {
                throw MigrationReadException("이 폰의 $what 파일을 읽지 못했어요. 파일은 그대로 두었어요.", e)
            }
        } finally {
            // A failure to close is swallowed so it cannot replace the block's result or the
            // exception already in flight.
            runCatching { db.close() }
        }
    }

    /** Column names of [table], empty when the table does not exist. */
    fun columns(db: SQLiteDatabase, table: String): Set<String> {
        return db.rawQuery("PRAGMA table_info(`$table`)", null).use { cursor ->
            val index = cursor.getColumnIndex("name")
            buildSet { while (cursor.moveToNext()) add(cursor.getString(index)) }
        }
    }

    /** `` `column` `` when [column] exists, otherwise `NULL AS `column``. */
    fun columnOrNull(columns: Set<String>, column: String): String =
        if (column in columns) "`$column`" else "NULL AS `$column`"
}
