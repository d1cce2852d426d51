package com.velnerio.core.server

/**
 * Reads one source snapshot and assembles it into the migration payload.
 */
public interface MigrationSource {

    public val kind: String

    /**
     * Same ids and snapshot give the same derived ids on every read.
     */
    public suspend fun read(ids: MigrationIds): MigrationPayload
}
