/*
 * Implements the batch store by sending record and saved-image queries to the contract store and
 * sending file deletion to scan storage.
 */
package com.velnerio.feature.contract.ui.batch

import com.velnerio.core.common.ScanStorage
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.ContractStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RepositoryBatchStore(
    private val repository: ContractStore,
    private val storage: ScanStorage,
) : BatchStore {
    override suspend fun savedImageIds(): Map<String, Long> = repository.savedImageIds()
    override suspend fun insert(record: ContractRecord): Long = repository.insert(record)
    override suspend fun deleteImage(path: String) {
        // Only deletion is moved onto the IO dispatcher here; the repository calls are not
        // switched.
        withContext(Dispatchers.IO) { storage.delete(path) }
    }
    override suspend fun keepImages(paths: List<String>) {
        repository.keepScans(paths)
    }
}
