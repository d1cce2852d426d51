package com.velnerio.feature.inventory.data

/**
 * Minimal raw-SQL access: executes statements and returns query results as rows of column values.
 */
internal interface MigrationSql {
    fun exec(sql: String, args: Array<Any?> = emptyArray())
    /**
     * Unlike exec, takes no bind arguments; each inner list is one row.
     */
    fun query(sql: String): List<List<Any?>>
}
