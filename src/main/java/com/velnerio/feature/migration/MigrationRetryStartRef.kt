/*
 * Function object over a MigrationViewModel; calling it runs start, as MigrationStartRef does.
 */
package com.velnerio.feature.migration

private class MigrationRetryStartRef(
    private val receiver: MigrationViewModel,
) : () -> Unit {
    override fun invoke() = receiver.start()
}
