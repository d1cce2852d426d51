/*
 * Inserts each grouped record locally as a pending row and writes the returned id into ids at the
 * same index, so records and ids must cover every index in groups.
 */
package com.velnerio.feature.inventory.server

import com.velnerio.feature.inventory.model.InventoryRecord
import java.io.File

/** Saves every grouped row as a pending record, capturing each new localId. */
class SaveAllBlock(
    private val groups: List<Pair<String, List<Int>>>,
    private val records: List<InventoryRecord>,
    private val ids: LongArray,
    private val store: ServerInventoryStore,
    private val now: Long,
    private val photoIds: HashMap<String, String>,
) {
    suspend operator fun invoke() {
        for ((groupId, indexes) in groups) for (i in indexes) {
            val r = records[i]
            val path = r.imagePath.takeIf(String::isNotBlank)
            // Records sharing an image path get one photo id from photoIds; a blank path yields a
            // null photo id.
            val photoId = path?.let { imagePath ->
                photoIds.getOrPut(imagePath) {
                    // Reuses the scan photo id stored under the absolute path, otherwise a new id.
                    store.scanPhotos[File(imagePath).absolutePath] ?: store.newId()
                }
            }
            ids[i] = store.local.insertRecord(
                store.pendingRow(record = r, photoId = photoId, path = path, groupId = groupId, now = now),
            )
        }
    }
}
