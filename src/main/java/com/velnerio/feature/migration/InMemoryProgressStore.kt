/*
 * Holds migration progress in one field, so it lasts only as long as this instance.
 */
package com.velnerio.feature.migration

/** In-memory implementation. */
class InMemoryProgressStore : MigrationProgressStore {
    /**
     * Volatile, so a save on one thread is seen by loads on other threads.
     */
    @Volatile var value: MigrationProgress? = null
    override fun load(): MigrationProgress? = value
    override fun save(progress: MigrationProgress) { value = progress }
    override fun clear() { value = null }
}
