/*
 * Reads contract rows from an old app's SQLite database, turns each into a record and hands them,
 * with the migration ids and two file helpers, to ContractMigrationBuilder.build to produce the
 * payload. read runs on the IO dispatcher and calls readDatabase, which builds its SELECT with
 * contractsSql from the table's columns and the schema version passed in by ReadOnlySqlite.read.
 * relativeTo, measured against scansRoot, is the path function the builder receives, and cleanOf
 * offers a cleaned scan file only when one exists apart from the original.
 */
package com.velnerio.feature.contract.migration

import com.velnerio.core.common.ScanStorage
import com.velnerio.core.server.MigrationIds
import com.velnerio.core.server.MigrationPayload
import com.velnerio.core.server.MigrationSource
import com.velnerio.core.server.platform.ReadOnlySqlite
import com.velnerio.feature.contract.data.ContractEntity
import com.velnerio.feature.contract.data.ContractMapper
import com.velnerio.feature.contract.data.ContractRecord
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 구 앱의 계약서 DB 와 스캔 이미지를 읽어 [ContractMigrationBuilder.build] 로 넘기는 [MigrationSource].
 *
 * 읽기 경로는 [ReadOnlySqlite] + 버전별 SQL([contractsSql], [ReadOnlySqlite.columnOrNull]).
 */
class ContractMigrationSource(
    private val databaseFile: File,
    private val scansRoot: File,
) : MigrationSource {
    override val kind: String = "contract"

    override suspend fun read(ids: MigrationIds): MigrationPayload = withContext(Dispatchers.IO) {
        // A missing database file is not an error, since the builder then gets an empty contract
        // list.
        val records = if (databaseFile.isFile) readDatabase(databaseFile) else emptyList()
        ContractMigrationBuilder.build(
            contracts = records,
            ids = ids,
            relativePath = { path -> relativeTo(File(path), scansRoot) },
            // 원본과 다른 정리본 파일이 있을 때만 사용한다.
            cleanOf = { file -> ScanStorage.cleanFileOf(file).takeIf { it != file && it.isFile } },
        )
    }

    private fun readDatabase(file: File): List<ContractRecord> =
        ReadOnlySqlite.read(file, "계약서 기록", NEWEST_SCHEMA) { db, version ->
            val columns = ReadOnlySqlite.columns(db, "contracts")
            // When the contracts table reports no columns, no query runs and the result is an
            // empty list.
            if (columns.isEmpty()) return@read emptyList()
            buildList {
                // Cursor indexes 0 to 16 below follow the column order written in contractsSql, so
                // a change to either must be matched in the other.
                db.rawQuery(contractsSql(columns, version), null).use { cursor ->
                    while (cursor.moveToNext()) {
                        // Null text columns become empty strings through orEmpty, while
                        // joinRouteOther, contractDate, imagePath and the AI fields stay nullable,
                        // and amount checks isNull first so a missing amount stays null instead of
                        // being read as a number.
                        val entity = ContractEntity(
                            id = cursor.getLong(0),
                            name = cursor.getString(1).orEmpty(),
                            phone = cursor.getString(2).orEmpty(),
                            joinRoutes = cursor.getString(3).orEmpty(),
                            joinRouteOther = cursor.getString(4),
                            paymentMethods = cursor.getString(5).orEmpty(),
                            notes = cursor.getString(6).orEmpty(),
                            amount = if (cursor.isNull(7)) null else cursor.getLong(7),
                            contractDate = cursor.getString(8),
                            imagePath = cursor.getString(9),
                            aiProvider = cursor.getString(10),
                            aiModel = cursor.getString(11),
                            rawAiJson = cursor.getString(12),
                            edited = cursor.getInt(13) != 0,
                            createdAt = cursor.getLong(14),
                            updatedAt = cursor.getLong(15),
                            paymentAmounts = cursor.getString(16).orEmpty(),
                        )
                        add(ContractMapper.toRecord(entity))
                    }
                }
            }
        }

    companion object {
        private const val NEWEST_SCHEMA = 3

        /**
         * 버전별 contracts 조회 SQL. raw_ai_json 은 v2 이상이면서 birth_date_text 컬럼이 없을 때만 읽고,
         * 그 밖에는 null 로 채운다.
         */
        internal fun contractsSql(columns: Set<String>, version: Int): String =
            "SELECT id, name, phone, join_routes, join_route_other, payment_methods, notes, " +
                "amount, contract_date, image_path, ai_provider, ai_model, " +
                (if (version > 1 && !columns.contains("birth_date_text")) ReadOnlySqlite.columnOrNull(columns, "raw_ai_json")
                 else "NULL AS raw_ai_json") +
                ", edited, created_at, updated_at, " +
                ReadOnlySqlite.columnOrNull(columns, "payment_amounts") + " " +
                "FROM contracts"

        /** 파일의 [root] 기준 상대경로(슬래시). 파일이 아니면 null, [root] 밖이면 전체 경로. */
        fun relativeTo(file: File, root: File): String? {
            // Directories and missing files give null, so the builder gets no path for them.
            if (!file.isFile) return null
            // Canonical paths resolve symlinks and ".." so both sides compare in one form, and if
            // canonicalization throws, the absolute path is used instead.
            val abs = runCatching { file.canonicalPath }.getOrDefault(file.absolutePath)
            val base = runCatching { root.canonicalPath }.getOrDefault(root.absolutePath)
            // The trailing separator stops a sibling directory from matching. With root
            // /data/scans, /data/scans/a/b.jpg gives "a/b.jpg", but /data/scans2/c.jpg keeps its
            // whole path, so files of one name in different folders get different photo ids.
            val prefix = base.trimEnd(File.separatorChar) + File.separator
            return if (abs.startsWith(prefix)) {
                // A file at a\b.jpg under the root, with a backslash separator, comes out as
                // "a/b.jpg".
                abs.removePrefix(prefix).replace(File.separatorChar, '/')
            } else {
                abs.replace(File.separatorChar, '/')
            }
        }
    }
}
