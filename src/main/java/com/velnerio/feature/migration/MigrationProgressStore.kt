/*
 * Persists a single saved progress that can be loaded, saved or cleared.
 */
package com.velnerio.feature.migration

interface MigrationProgressStore {
    fun load(): MigrationProgress?
    fun save(progress: MigrationProgress)
    /** 저장된 진행분을 지운다. */
    fun clear()
}
