package com.velnerio.feature.inventory.server

import com.velnerio.core.server.ServerError
import com.velnerio.feature.inventory.data.InventoryStore
import com.velnerio.feature.inventory.model.InventoryRecord
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ServerInventoryStore(
    private val local: InventoryLocal,
    private val clock: () -> Long,
    private val newId: () -> String,
) : InventoryStore {

    // Serializes the send phase of concurrent saveAll calls: each call sends its
    // groups and discards refused ones while holding this lock.
    private val outboxMutex = Mutex()

    override suspend fun saveAll(records: List<InventoryRecord>): List<Long> {
        // An empty list returns before ensureOwner or any write.
        if (records.isEmpty()) return emptyList()
        ensureOwner()
        val now = clock()
        val ids = LongArray(records.size)
        val groups = OutboxGroups.chunk(records.map { it.imagePath })
        // Group ids are drawn before the transaction so each group's records and outbox rows share
        // one id.
        val planned = groups.map { indices -> newId() to indices }

        // Store every group's rows as `pending` in ONE local transaction so a crash
        // can't leave an unstamped group.
        local.transaction {
            planned.forEach { (groupId, indices) ->
                indices.forEach { idx ->
                    val extra = records[idx].toExtras()
                    val b = records[idx]
                    ids[idx] = local.insertRecord(
                        localId = 0L,
                        projectId = b.projectId,
                        taskId = b.taskId,
                        starterTaskId = b.starterTaskId,
                        mode = b.mode,
                        checklistItemId = b.checklistItemId,
                        positive = b.positive,
                        comment = b.comment,
                        responsible = b.responsible,
                        imagePath = b.imagePath,
                        extrasJson = extra,
                        dateEpochDay = b.dateEpochDay,
                        timeSeconds = b.timeSeconds,
                        createdAt = b.createdAt.toInstant().toEpochMilli(),
                        state = "pending",
                        errorMessage = null,
                        outboxGroup = groupId,
                    )
                    local.insertOutbox(
                        recordId = ids[idx],
                        clientRecordId = "${groupId}-${records[idx].imagePath?.toString() ?: "null"}",
                        outboxGroup = groupId,
                        mode = records[idx].mode.name,
                        imagePaths = records[idx].imagePath.toString(),
                        payloadJson = "",
                        attempts = 0,
                        lastError = null,
                        state = "pending",
                        createdAt = now,
                    )
                }
            }
        }

        var deferred: ServerError? = null
        val refusedIndices = HashSet<Int>()
        outboxMutex.withLock {
            val groupsIterator = planned.iterator()
            while (groupsIterator.hasNext()) {
                val (groupId, indices) = groupsIterator.next()
                // Groups are sent one at a time in planned order, all under the lock, and a
                // refused group does not stop later groups from being sent.
                val result = sendGroup(groupId)
                if (result is SendResult.Refused) {
                    // Discard THIS group's pending records; other groups have their
                    // own (different) group ids and are untouched.
                    local.transaction {
                        // Only rows of this group still in "pending" are deleted; rows that
                        // already left that state stay.
                        local.recordsInState("pending")
                            .filter { entity -> entity.outboxGroup == groupId }
                            .forEach { entity -> local.deleteRecord(entity.localId) }
                    }
                    // Only the first refusal's error is reported; later refusals only add their
                    // indices.
                    if (deferred == null) deferred = result.error
                    refusedIndices.addAll(indices)
                }
            }
        }

        // Fail the save if any group was refused, reporting the first server error,
        // the indices of the records that were kept and their local ids.
        deferred?.let { err ->
            val kept = records.indices
                .filter { it !in refusedIndices }
            // Kept holds input positions. For example, with 5 records where indices 2 and 3 were
            // refused, kept is [0, 1, 4] with their three local ids.
            throw PartialSaveException(err, kept, kept.map { ids[it] })
        }

        // ids[i] belongs to records[i], whatever grouping chunk produced.
        return ids.toList()
    }
}
