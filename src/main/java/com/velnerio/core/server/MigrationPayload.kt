package com.velnerio.core.server

/**
 * A source's assembled payload: its summary, the photo blobs and the JSON batches.
 */
public data class MigrationPayload(
    val summary: PhoneSummary,
    val photos: List<MigrationPhoto>,
    val batches: List<MigrationBatch>,
)
