/*
 * Bundles one step's request: method, path, body and item count.
 */
package com.velnerio.core.server

public data class MigrationBatch(
    val step: MigrationStep,
    val method: String,
    val path: String,
    val body: String,
    val count: Int,
)
