/*
 * Bridges MigrationSql onto SupportSQLiteDatabase: exec runs statements, and query copies every
 * cursor row into a list of column values before the cursor closes.
 */
package com.velnerio.feature.inventory.data

import android.database.Cursor
import androidx.sqlite.db.SupportSQLiteDatabase

/** 把 [MigrationSql] 的两个动词桥到 [SupportSQLiteDatabase]。 */
internal class SupportMigrationSql(private val db: SupportSQLiteDatabase) : MigrationSql {

    override fun exec(sql: String, args: Array<Any?>) {
        // Empty args take the no-bind execSQL overload.
        if (args.isEmpty()) db.execSQL(sql) else db.execSQL(sql, args)
    }

    override fun query(sql: String): List<List<Any?>> {
        val out = mutableListOf<List<Any?>>()
        // use closes the cursor even when a read throws.
        db.query(sql).use { cursor ->
            while (cursor.moveToNext()) {
                val row = ArrayList<Any?>()
                for (i in 0 until cursor.columnCount) {
                    // INTEGER maps to Long and FLOAT to Double, which is why callers cast to
                    // Number. Other non-null types are read as String.
                    row += when (cursor.getType(i)) {
                        Cursor.FIELD_TYPE_NULL -> null
                        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                        else -> cursor.getString(i)
                    }
                }
                out += row
            }
        }
        return out
    }
}
