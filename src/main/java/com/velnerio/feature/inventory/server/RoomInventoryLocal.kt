/*
 * Implements the local inventory store on a Room database by passing each call to the DAO,
 * covering cached records, cached stock rows and key-value meta entries. Flow methods stream the
 * DAO's query results, while suspend methods run single DAO operations. The transaction and clear
 * methods use Room's withTransaction so that grouped writes commit or roll back together.
 */
package com.velnerio.feature.inventory.server

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow

/** Room-backed local store. A thin delegation layer over the DAO. */
class RoomInventoryLocal(private val db: InventoryCacheDatabase) : InventoryLocal {

  /**
   * A custom getter, so db.dao() is called again on every access rather than kept in a field.
   */
  private val dao get() = db.dao()

  override fun observeRecords(): Flow<List<CachedRecord>> = dao.observeRecords()
  override fun observeCount(): Flow<Int> = dao.observeCount()
  override fun observeUnsent(): Flow<Int> = dao.observeUnsent()

  override suspend fun records() = dao.records()
  override suspend fun record(localId: Long) = dao.record(localId)
  override suspend fun recordByServerId(serverId: String) = dao.recordByServerId(serverId)
  override suspend fun recordsInState(state: String) = dao.recordsInState(state)
  override suspend fun insertRecord(record: CachedRecord) = dao.insertRecord(record)
  override suspend fun updateRecord(record: CachedRecord) { dao.updateRecord(record) }
  override suspend fun deleteRecord(localId: Long) { dao.deleteRecord(localId) }

  override fun observeStock(): Flow<List<CachedStock>> = dao.observeStock()
  override suspend fun stock() = dao.stock()
  override suspend fun stockRow(localId: Long) = dao.stockRow(localId)
  override suspend fun stockByServerId(serverId: String) = dao.stockByServerId(serverId)
  override suspend fun insertStock(row: CachedStock) = dao.insertStock(row)
  override suspend fun updateStock(row: CachedStock) { dao.updateStock(row) }
  override suspend fun deleteStockByServerId(serverId: String) { dao.deleteStockByServerId(serverId) }
  override suspend fun deleteAllStock() { dao.deleteAllStock() }

  override suspend fun meta(k: String) = dao.meta(k)
  /**
   * The key and value are wrapped into a CacheMeta entity before being handed to the DAO.
   */
  override suspend fun putMeta(k: String, v: String) { dao.putMeta(CacheMeta(k, v)) }

  /**
   * The caller's block runs inside Room's transaction and its result is returned; an exception
   * from the block rolls back its writes.
   */
  override suspend fun <T> transaction(block: suspend () -> T): T = db.withTransaction { block() }

  /** Wipes records, stock and meta in a single transaction. */
  override suspend fun clear() {
    // Because the three deletes share one transaction, either all of them commit or, if any one
    // throws, none do.
    db.withTransaction {
      dao.deleteAllRecords()
      dao.deleteAllStock()
      dao.deleteMeta()
    }
  }
}
