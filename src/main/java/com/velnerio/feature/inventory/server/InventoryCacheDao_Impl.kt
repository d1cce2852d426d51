/*
 * Maps three SQLite tables, cache_records, cache_stock and cache_meta, to and from CachedRecord,
 * CachedStock and CacheMeta objects for callers of InventoryCacheDao. Writes go through adapters
 * built once in the constructor. Each adapter pairs an SQL text with a bind routine whose
 * positions must follow that text's column order, and each write runs inside a write transaction
 * on the shared RoomDatabase. One-shot reads use a read-only connection, look up column positions
 * by name and convert each row field by field, turning SQL NULL into Kotlin null for the nullable
 * fields. The observe methods wrap the same kind of query in a Flow that runs again whenever Room
 * records a change to the listed table, so a write made through this class leads to a fresh
 * emission.
 */
package com.velnerio.feature.inventory.server

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Takes the database it works against and holds no connection of its own; every method borrows a
 * connection from that database for the length of one call.
 */
public class InventoryCacheDao_Impl(
  __db: RoomDatabase,
) : InventoryCacheDao() {
  /**
   * Shared by every write, read and Flow below. It supplies the connections and, for the Flows,
   * the change tracking keyed by table name.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused on each insertRecord call, so the SQL text and its bind order
   * stay together in one object.
   */
  private val __insertAdapterOfCachedRecord: EntityInsertAdapter<CachedRecord>

  /**
   * Reused by insertStock; it follows the same rules as the record adapter, with fewer columns.
   */
  private val __insertAdapterOfCachedStock: EntityInsertAdapter<CachedStock>

  /**
   * Reused by putMeta. It is the only adapter whose conflict rule replaces a row instead of
   * aborting.
   */
  private val __insertAdapterOfCacheMeta: EntityInsertAdapter<CacheMeta>

  /**
   * Reused by updateRecord; it rewrites a whole cache_records row that it selects by localId.
   */
  private val __updateAdapterOfCachedRecord: EntityDeleteOrUpdateAdapter<CachedRecord>

  /**
   * Reused by updateStock; it rewrites a whole cache_stock row that it selects by localId.
   */
  private val __updateAdapterOfCachedStock: EntityDeleteOrUpdateAdapter<CachedStock>
  init {
    this.__db = __db
    // The 24 positions bound below match the column list in this SQL text one to one. Adding,
    // removing or reordering a column means changing both together; otherwise values land in the
    // wrong columns and nothing here reports it.
    this.__insertAdapterOfCachedRecord = object : EntityInsertAdapter<CachedRecord>() {
      // OR ABORT makes a constraint clash throw and undo this statement. nullif turns a bound
      // localId of 0 into NULL, so the table's key handling chooses the id, while any other value
      // is stored as given. Example: a new CachedRecord with localId 0 gets a key chosen by
      // SQLite, and insertRecord returns that key.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `cache_records` (`localId`,`serverId`,`date`,`category`,`totalAmount`,`memo`,`itemsText`,`linesJson`,`photoId`,`regionsJson`,`aiModel`,`edited`,`createdAt`,`updatedAt`,`createdByName`,`version`,`seq`,`state`,`failMessage`,`localImagePath`,`scanId`,`outboxGroup`,`outboxAt`,`rawAiJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Nullable fields are bound with bindNull when absent, not with a placeholder value. SQL
      // NULL is therefore what the readers later find with isNull, while non-null fields are bound
      // directly.
      protected override fun bind(statement: SQLiteStatement, entity: CachedRecord) {
        // Bound as is, even when it is 0. The nullif in the SQL performs the conversion to NULL,
        // not this code.
        statement.bindLong(1, entity.localId)
        statement.bindText(2, entity.serverId)
        // date is optional. An absent date is stored as SQL NULL and read back as null.
        val _tmpDate: String? = entity.date
        if (_tmpDate == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpDate)
        }
        statement.bindText(4, entity.category)
        // totalAmount is a nullable Long, so a missing amount stays distinct from an amount of 0:
        // 0 binds as the number 0 and null binds as NULL.
        val _tmpTotalAmount: Long? = entity.totalAmount
        if (_tmpTotalAmount == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpTotalAmount)
        }
        statement.bindText(6, entity.memo)
        val _tmpItemsText: String? = entity.itemsText
        if (_tmpItemsText == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpItemsText)
        }
        statement.bindText(8, entity.linesJson)
        val _tmpPhotoId: String? = entity.photoId
        if (_tmpPhotoId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpPhotoId)
        }
        val _tmpRegionsJson: String? = entity.regionsJson
        if (_tmpRegionsJson == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpRegionsJson)
        }
        val _tmpAiModel: String? = entity.aiModel
        if (_tmpAiModel == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpAiModel)
        }
        // edited is written as 1 or 0, and the readers below treat any nonzero value as true.
        val _tmp: Int = if (entity.edited) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        // createdAt is the first sort key of records and observeRecords, which put the newest
        // first.
        statement.bindLong(13, entity.createdAt)
        statement.bindLong(14, entity.updatedAt)
        val _tmpCreatedByName: String? = entity.createdByName
        if (_tmpCreatedByName == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpCreatedByName)
        }
        // version and seq are written exactly as the entity holds them. Nothing in this adapter
        // increments them, so any counting has to happen before insertRecord is called.
        statement.bindLong(16, entity.version)
        statement.bindLong(17, entity.seq)
        // state is bound as text from a non-null field. observeUnsent and deleteSyncedRecords
        // compare it with the literal 'synced', so the stored spelling decides which group a row
        // falls in.
        statement.bindText(18, entity.state)
        val _tmpFailMessage: String? = entity.failMessage
        if (_tmpFailMessage == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpFailMessage)
        }
        val _tmpLocalImagePath: String? = entity.localImagePath
        if (_tmpLocalImagePath == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpLocalImagePath)
        }
        val _tmpScanId: String? = entity.scanId
        if (_tmpScanId == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpScanId)
        }
        val _tmpOutboxGroup: String? = entity.outboxGroup
        if (_tmpOutboxGroup == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpOutboxGroup)
        }
        // outboxAt is non-null and is always bound as a number. For rows written through this
        // adapter, the ORDER BY outboxAt in recordsInState therefore never meets a NULL.
        statement.bindLong(23, entity.outboxAt)
        val _tmpRawAiJson: String? = entity.rawAiJson
        if (_tmpRawAiJson == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpRawAiJson)
        }
      }
    }
    // Follows the same scheme as the record adapter, with 11 positions. The nullif on localId
    // again lets a value of 0 stand for "choose a new key".
    this.__insertAdapterOfCachedStock = object : EntityInsertAdapter<CachedStock>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `cache_stock` (`localId`,`serverId`,`category`,`nameKey`,`name`,`quantity`,`unit`,`lastInDate`,`updatedAt`,`version`,`seq`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      // Only lastInDate can be bound as NULL; every other stock field is bound directly from a
      // non-null property.
      protected override fun bind(statement: SQLiteStatement, entity: CachedStock) {
        statement.bindLong(1, entity.localId)
        statement.bindText(2, entity.serverId)
        statement.bindText(3, entity.category)
        statement.bindText(4, entity.nameKey)
        statement.bindText(5, entity.name)
        // quantity goes through bindDouble, so fractional amounts such as 2.5 keep their fraction.
        // The readers use getDouble to match.
        statement.bindDouble(6, entity.quantity)
        statement.bindText(7, entity.unit)
        val _tmpLastInDate: String? = entity.lastInDate
        if (_tmpLastInDate == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpLastInDate)
        }
        statement.bindLong(9, entity.updatedAt)
        // As with records, version and seq are stored exactly as the entity holds them.
        statement.bindLong(10, entity.version)
        statement.bindLong(11, entity.seq)
      }
    }
    // OR REPLACE, unlike the ABORT used by the other adapters, deletes any existing row that
    // clashes on a unique constraint and writes this pair in its place. putMeta therefore
    // overwrites such a clash instead of throwing.
    this.__insertAdapterOfCacheMeta = object : EntityInsertAdapter<CacheMeta>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `cache_meta` (`k`,`v`) VALUES (?,?)"

      // Two text positions, k then v, in the order of the column list above.
      protected override fun bind(statement: SQLiteStatement, entity: CacheMeta) {
        statement.bindText(1, entity.k)
        statement.bindText(2, entity.v)
      }
    }
    // SET lists every column, so an update rewrites the whole row from the entity: whatever the
    // passed object holds replaces what is stored, field for field.
    this.__updateAdapterOfCachedRecord = object : EntityDeleteOrUpdateAdapter<CachedRecord>() {
      // The WHERE clause matches on localId only. When no row has that id, nothing changes and no
      // error is raised.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `cache_records` SET `localId` = ?,`serverId` = ?,`date` = ?,`category` = ?,`totalAmount` = ?,`memo` = ?,`itemsText` = ?,`linesJson` = ?,`photoId` = ?,`regionsJson` = ?,`aiModel` = ?,`edited` = ?,`createdAt` = ?,`updatedAt` = ?,`createdByName` = ?,`version` = ?,`seq` = ?,`state` = ?,`failMessage` = ?,`localImagePath` = ?,`scanId` = ?,`outboxGroup` = ?,`outboxAt` = ?,`rawAiJson` = ? WHERE `localId` = ?"

      // Positions 1 to 24 bind the same fields in the same order as the insert adapter, and
      // position 25 feeds the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: CachedRecord) {
        // localId is set to its own value, because the same value also selects the row in position
        // 25. The id of an existing row therefore cannot be changed through this adapter.
        statement.bindLong(1, entity.localId)
        statement.bindText(2, entity.serverId)
        val _tmpDate: String? = entity.date
        if (_tmpDate == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpDate)
        }
        statement.bindText(4, entity.category)
        val _tmpTotalAmount: Long? = entity.totalAmount
        if (_tmpTotalAmount == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpTotalAmount)
        }
        statement.bindText(6, entity.memo)
        val _tmpItemsText: String? = entity.itemsText
        if (_tmpItemsText == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpItemsText)
        }
        statement.bindText(8, entity.linesJson)
        val _tmpPhotoId: String? = entity.photoId
        if (_tmpPhotoId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpPhotoId)
        }
        val _tmpRegionsJson: String? = entity.regionsJson
        if (_tmpRegionsJson == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpRegionsJson)
        }
        val _tmpAiModel: String? = entity.aiModel
        if (_tmpAiModel == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpAiModel)
        }
        // Uses the same 1/0 encoding as the insert, so an updated row is read by the same nonzero
        // test.
        val _tmp: Int = if (entity.edited) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        statement.bindLong(13, entity.createdAt)
        statement.bindLong(14, entity.updatedAt)
        val _tmpCreatedByName: String? = entity.createdByName
        if (_tmpCreatedByName == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpCreatedByName)
        }
        statement.bindLong(16, entity.version)
        statement.bindLong(17, entity.seq)
        statement.bindText(18, entity.state)
        val _tmpFailMessage: String? = entity.failMessage
        if (_tmpFailMessage == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpFailMessage)
        }
        val _tmpLocalImagePath: String? = entity.localImagePath
        if (_tmpLocalImagePath == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpLocalImagePath)
        }
        val _tmpScanId: String? = entity.scanId
        if (_tmpScanId == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpScanId)
        }
        val _tmpOutboxGroup: String? = entity.outboxGroup
        if (_tmpOutboxGroup == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpOutboxGroup)
        }
        statement.bindLong(23, entity.outboxAt)
        val _tmpRawAiJson: String? = entity.rawAiJson
        if (_tmpRawAiJson == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpRawAiJson)
        }
        // This is the same localId as position 1. The row is found by the id the entity already
        // carries, so callers must pass an entity whose localId came from insertRecord or from a
        // read.
        statement.bindLong(25, entity.localId)
      }
    }
    // A whole-row update as for records: 11 SET positions, plus the localId in position 12 for the
    // WHERE clause.
    this.__updateAdapterOfCachedStock = object : EntityDeleteOrUpdateAdapter<CachedStock>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `cache_stock` SET `localId` = ?,`serverId` = ?,`category` = ?,`nameKey` = ?,`name` = ?,`quantity` = ?,`unit` = ?,`lastInDate` = ?,`updatedAt` = ?,`version` = ?,`seq` = ? WHERE `localId` = ?"

      // The bind order must follow the SET list, and the WHERE value is appended last.
      protected override fun bind(statement: SQLiteStatement, entity: CachedStock) {
        statement.bindLong(1, entity.localId)
        statement.bindText(2, entity.serverId)
        statement.bindText(3, entity.category)
        statement.bindText(4, entity.nameKey)
        statement.bindText(5, entity.name)
        statement.bindDouble(6, entity.quantity)
        statement.bindText(7, entity.unit)
        val _tmpLastInDate: String? = entity.lastInDate
        if (_tmpLastInDate == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpLastInDate)
        }
        statement.bindLong(9, entity.updatedAt)
        statement.bindLong(10, entity.version)
        statement.bindLong(11, entity.seq)
        // Repeats localId for the WHERE clause. When no row matches, the update affects nothing.
        statement.bindLong(12, entity.localId)
      }
    }
  }

  /**
   * Runs the insert in a write transaction (read-only false, transaction true) and returns the row
   * id reported by insertAndReturnId. With localId 0 this is the key SQLite picked, which callers
   * need before they call updateRecord or deleteRecord. A constraint clash throws out of this call
   * and rolls the transaction back.
   */
  public override suspend fun insertRecord(record: CachedRecord): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfCachedRecord.insertAndReturnId(_connection, record)
    _result
  }

  /**
   * Takes the same path as insertRecord, for cache_stock. The returned id is what stockRow and
   * updateStock match on.
   */
  public override suspend fun insertStock(row: CachedStock): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfCachedStock.insertAndReturnId(_connection, row)
    _result
  }

  /**
   * Writes one key/value pair in a write transaction. No row id is returned, and because of the
   * adapter's OR REPLACE a clash replaces the old pair instead of failing.
   */
  public override suspend fun putMeta(meta: CacheMeta): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfCacheMeta.insert(_connection, meta)
  }

  /**
   * handle runs the UPDATE and yields the number of affected rows, which this method drops. A
   * localId with no stored row therefore returns normally, just as a successful update does.
   */
  public override suspend fun updateRecord(record: CachedRecord): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfCachedRecord.handle(_connection, record)
  }

  /**
   * Works like updateRecord, for cache_stock. The affected-row count is dropped here too, so a
   * missing localId goes unreported.
   */
  public override suspend fun updateStock(row: CachedStock): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfCachedStock.handle(_connection, row)
  }

  /**
   * Returns a Flow that runs the query when collected and again after each change Room records for
   * cache_records. Each run emits the full list, rebuilt from scratch rather than patched.
   */
  public override fun observeRecords(): Flow<List<CachedRecord>> {
    // Newest createdAt first, with ties broken by the higher localId. Example: two rows at
    // createdAt 100 with localIds 3 and 5, plus one row at 90, come out as 5, 3, then the row at
    // 90.
    val _sql: String = "SELECT * FROM cache_records ORDER BY createdAt DESC, localId DESC"
    // false means no transaction wraps the query. The table array is what the change tracking
    // listens on, so a query that also read another table would need that table named here too.
    return createFlow(__db, false, arrayOf("cache_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a column lookup or a conversion throws,
      // so a failed run does not leave the statement open.
      try {
        // Positions are looked up by name once per run, because SELECT * returns columns in the
        // table's own order. A missing column throws here, before any row is read.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTotalAmount: Int = getColumnIndexOrThrow(_stmt, "totalAmount")
        val _columnIndexOfMemo: Int = getColumnIndexOrThrow(_stmt, "memo")
        val _columnIndexOfItemsText: Int = getColumnIndexOrThrow(_stmt, "itemsText")
        val _columnIndexOfLinesJson: Int = getColumnIndexOrThrow(_stmt, "linesJson")
        val _columnIndexOfPhotoId: Int = getColumnIndexOrThrow(_stmt, "photoId")
        val _columnIndexOfRegionsJson: Int = getColumnIndexOrThrow(_stmt, "regionsJson")
        val _columnIndexOfAiModel: Int = getColumnIndexOrThrow(_stmt, "aiModel")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCreatedByName: Int = getColumnIndexOrThrow(_stmt, "createdByName")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfFailMessage: Int = getColumnIndexOrThrow(_stmt, "failMessage")
        val _columnIndexOfLocalImagePath: Int = getColumnIndexOrThrow(_stmt, "localImagePath")
        val _columnIndexOfScanId: Int = getColumnIndexOrThrow(_stmt, "scanId")
        val _columnIndexOfOutboxGroup: Int = getColumnIndexOrThrow(_stmt, "outboxGroup")
        val _columnIndexOfOutboxAt: Int = getColumnIndexOrThrow(_stmt, "outboxAt")
        val _columnIndexOfRawAiJson: Int = getColumnIndexOrThrow(_stmt, "rawAiJson")
        // Starts empty, so an empty table emits an empty list rather than null.
        val _result: MutableList<CachedRecord> = mutableListOf()
        // Each step moves to the next row and returns false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: CachedRecord
          val _tmpLocalId: Long
          // localId is the value that updateRecord, record and deleteRecord later match on.
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: String
          _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          // isNull is checked before getText, so that SQL NULL becomes Kotlin null instead of a
          // text value.
          val _tmpDate: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmpDate = null
          } else {
            _tmpDate = _stmt.getText(_columnIndexOfDate)
          }
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          // A NULL amount becomes null, while a stored 0 stays 0, so the two remain
          // distinguishable after a round trip.
          val _tmpTotalAmount: Long?
          if (_stmt.isNull(_columnIndexOfTotalAmount)) {
            _tmpTotalAmount = null
          } else {
            _tmpTotalAmount = _stmt.getLong(_columnIndexOfTotalAmount)
          }
          val _tmpMemo: String
          _tmpMemo = _stmt.getText(_columnIndexOfMemo)
          val _tmpItemsText: String?
          if (_stmt.isNull(_columnIndexOfItemsText)) {
            _tmpItemsText = null
          } else {
            _tmpItemsText = _stmt.getText(_columnIndexOfItemsText)
          }
          val _tmpLinesJson: String
          _tmpLinesJson = _stmt.getText(_columnIndexOfLinesJson)
          val _tmpPhotoId: String?
          if (_stmt.isNull(_columnIndexOfPhotoId)) {
            _tmpPhotoId = null
          } else {
            _tmpPhotoId = _stmt.getText(_columnIndexOfPhotoId)
          }
          val _tmpRegionsJson: String?
          if (_stmt.isNull(_columnIndexOfRegionsJson)) {
            _tmpRegionsJson = null
          } else {
            _tmpRegionsJson = _stmt.getText(_columnIndexOfRegionsJson)
          }
          val _tmpAiModel: String?
          if (_stmt.isNull(_columnIndexOfAiModel)) {
            _tmpAiModel = null
          } else {
            _tmpAiModel = _stmt.getText(_columnIndexOfAiModel)
          }
          val _tmpEdited: Boolean
          val _tmp: Int
          // Any nonzero value means true: a stored 1, or any other nonzero number, reads as
          // edited, and only 0 reads as false.
          _tmp = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCreatedByName: String?
          if (_stmt.isNull(_columnIndexOfCreatedByName)) {
            _tmpCreatedByName = null
          } else {
            _tmpCreatedByName = _stmt.getText(_columnIndexOfCreatedByName)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpFailMessage: String?
          if (_stmt.isNull(_columnIndexOfFailMessage)) {
            _tmpFailMessage = null
          } else {
            _tmpFailMessage = _stmt.getText(_columnIndexOfFailMessage)
          }
          val _tmpLocalImagePath: String?
          if (_stmt.isNull(_columnIndexOfLocalImagePath)) {
            _tmpLocalImagePath = null
          } else {
            _tmpLocalImagePath = _stmt.getText(_columnIndexOfLocalImagePath)
          }
          val _tmpScanId: String?
          if (_stmt.isNull(_columnIndexOfScanId)) {
            _tmpScanId = null
          } else {
            _tmpScanId = _stmt.getText(_columnIndexOfScanId)
          }
          val _tmpOutboxGroup: String?
          if (_stmt.isNull(_columnIndexOfOutboxGroup)) {
            _tmpOutboxGroup = null
          } else {
            _tmpOutboxGroup = _stmt.getText(_columnIndexOfOutboxGroup)
          }
          val _tmpOutboxAt: Long
          // Read without a null check, which matches the non-null bind of outboxAt in the
          // adapters.
          _tmpOutboxAt = _stmt.getLong(_columnIndexOfOutboxAt)
          val _tmpRawAiJson: String?
          if (_stmt.isNull(_columnIndexOfRawAiJson)) {
            _tmpRawAiJson = null
          } else {
            _tmpRawAiJson = _stmt.getText(_columnIndexOfRawAiJson)
          }
          // Arguments are passed by position, so these 24 locals must stay in the constructor's
          // declared order; a swap between two fields of the same type would compile and go
          // unnoticed.
          _item = CachedRecord(_tmpLocalId,_tmpServerId,_tmpDate,_tmpCategory,_tmpTotalAmount,_tmpMemo,_tmpItemsText,_tmpLinesJson,_tmpPhotoId,_tmpRegionsJson,_tmpAiModel,_tmpEdited,_tmpCreatedAt,_tmpUpdatedAt,_tmpCreatedByName,_tmpVersion,_tmpSeq,_tmpState,_tmpFailMessage,_tmpLocalImagePath,_tmpScanId,_tmpOutboxGroup,_tmpOutboxAt,_tmpRawAiJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot version of observeRecords with the same SQL and ordering. Read-only true and
   * transaction false let it run on a read connection and return a single snapshot.
   */
  public override suspend fun records(): List<CachedRecord> {
    // Matches the text of observeRecords, so the snapshot and the stream list rows in the same
    // order. Changing only one of them would make the two disagree.
    val _sql: String = "SELECT * FROM cache_records ORDER BY createdAt DESC, localId DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Uses the same lookup by name as the Flow version; a table missing any of these columns
        // makes the call throw here.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTotalAmount: Int = getColumnIndexOrThrow(_stmt, "totalAmount")
        val _columnIndexOfMemo: Int = getColumnIndexOrThrow(_stmt, "memo")
        val _columnIndexOfItemsText: Int = getColumnIndexOrThrow(_stmt, "itemsText")
        val _columnIndexOfLinesJson: Int = getColumnIndexOrThrow(_stmt, "linesJson")
        val _columnIndexOfPhotoId: Int = getColumnIndexOrThrow(_stmt, "photoId")
        val _columnIndexOfRegionsJson: Int = getColumnIndexOrThrow(_stmt, "regionsJson")
        val _columnIndexOfAiModel: Int = getColumnIndexOrThrow(_stmt, "aiModel")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCreatedByName: Int = getColumnIndexOrThrow(_stmt, "createdByName")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfFailMessage: Int = getColumnIndexOrThrow(_stmt, "failMessage")
        val _columnIndexOfLocalImagePath: Int = getColumnIndexOrThrow(_stmt, "localImagePath")
        val _columnIndexOfScanId: Int = getColumnIndexOrThrow(_stmt, "scanId")
        val _columnIndexOfOutboxGroup: Int = getColumnIndexOrThrow(_stmt, "outboxGroup")
        val _columnIndexOfOutboxAt: Int = getColumnIndexOrThrow(_stmt, "outboxAt")
        val _columnIndexOfRawAiJson: Int = getColumnIndexOrThrow(_stmt, "rawAiJson")
        // An empty table yields an empty list.
        val _result: MutableList<CachedRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedRecord
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: String
          _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          val _tmpDate: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmpDate = null
          } else {
            _tmpDate = _stmt.getText(_columnIndexOfDate)
          }
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTotalAmount: Long?
          if (_stmt.isNull(_columnIndexOfTotalAmount)) {
            _tmpTotalAmount = null
          } else {
            _tmpTotalAmount = _stmt.getLong(_columnIndexOfTotalAmount)
          }
          val _tmpMemo: String
          _tmpMemo = _stmt.getText(_columnIndexOfMemo)
          val _tmpItemsText: String?
          if (_stmt.isNull(_columnIndexOfItemsText)) {
            _tmpItemsText = null
          } else {
            _tmpItemsText = _stmt.getText(_columnIndexOfItemsText)
          }
          val _tmpLinesJson: String
          _tmpLinesJson = _stmt.getText(_columnIndexOfLinesJson)
          val _tmpPhotoId: String?
          if (_stmt.isNull(_columnIndexOfPhotoId)) {
            _tmpPhotoId = null
          } else {
            _tmpPhotoId = _stmt.getText(_columnIndexOfPhotoId)
          }
          val _tmpRegionsJson: String?
          if (_stmt.isNull(_columnIndexOfRegionsJson)) {
            _tmpRegionsJson = null
          } else {
            _tmpRegionsJson = _stmt.getText(_columnIndexOfRegionsJson)
          }
          val _tmpAiModel: String?
          if (_stmt.isNull(_columnIndexOfAiModel)) {
            _tmpAiModel = null
          } else {
            _tmpAiModel = _stmt.getText(_columnIndexOfAiModel)
          }
          val _tmpEdited: Boolean
          val _tmp: Int
          // Uses the same nonzero-means-true decoding as every other reader of edited.
          _tmp = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCreatedByName: String?
          if (_stmt.isNull(_columnIndexOfCreatedByName)) {
            _tmpCreatedByName = null
          } else {
            _tmpCreatedByName = _stmt.getText(_columnIndexOfCreatedByName)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpFailMessage: String?
          if (_stmt.isNull(_columnIndexOfFailMessage)) {
            _tmpFailMessage = null
          } else {
            _tmpFailMessage = _stmt.getText(_columnIndexOfFailMessage)
          }
          val _tmpLocalImagePath: String?
          if (_stmt.isNull(_columnIndexOfLocalImagePath)) {
            _tmpLocalImagePath = null
          } else {
            _tmpLocalImagePath = _stmt.getText(_columnIndexOfLocalImagePath)
          }
          val _tmpScanId: String?
          if (_stmt.isNull(_columnIndexOfScanId)) {
            _tmpScanId = null
          } else {
            _tmpScanId = _stmt.getText(_columnIndexOfScanId)
          }
          val _tmpOutboxGroup: String?
          if (_stmt.isNull(_columnIndexOfOutboxGroup)) {
            _tmpOutboxGroup = null
          } else {
            _tmpOutboxGroup = _stmt.getText(_columnIndexOfOutboxGroup)
          }
          val _tmpOutboxAt: Long
          _tmpOutboxAt = _stmt.getLong(_columnIndexOfOutboxAt)
          val _tmpRawAiJson: String?
          if (_stmt.isNull(_columnIndexOfRawAiJson)) {
            _tmpRawAiJson = null
          } else {
            _tmpRawAiJson = _stmt.getText(_columnIndexOfRawAiJson)
          }
          // Each step builds a new CachedRecord, so the returned list holds independent objects,
          // one per row.
          _item = CachedRecord(_tmpLocalId,_tmpServerId,_tmpDate,_tmpCategory,_tmpTotalAmount,_tmpMemo,_tmpItemsText,_tmpLinesJson,_tmpPhotoId,_tmpRegionsJson,_tmpAiModel,_tmpEdited,_tmpCreatedAt,_tmpUpdatedAt,_tmpCreatedByName,_tmpVersion,_tmpSeq,_tmpState,_tmpFailMessage,_tmpLocalImagePath,_tmpScanId,_tmpOutboxGroup,_tmpOutboxAt,_tmpRawAiJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of rows in cache_records and counts again after each change to that table.
   */
  public override fun observeCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM cache_records"
    // Listens on cache_records, so every insert, update or delete there triggers a new count.
    return createFlow(__db, false, arrayOf("cache_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) returns one row even for an empty table, so the step succeeds and reads 0
        // there. The else branch gives 0 if no row comes back at all.
        if (_stmt.step()) {
          val _tmp: Int
          // The count arrives as a Long and is narrowed to Int to fit the Flow's type.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one record by its localId and returns null when no row matches.
   */
  public override suspend fun record(localId: Long): CachedRecord? {
    val _sql: String = "SELECT * FROM cache_records WHERE localId = ?"
    // Runs on a read-only connection without a transaction, like the other one-shot reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions start at 1, and this query has a single placeholder.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, localId)
        // Column positions are resolved after the bind; binding a value does not change them.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTotalAmount: Int = getColumnIndexOrThrow(_stmt, "totalAmount")
        val _columnIndexOfMemo: Int = getColumnIndexOrThrow(_stmt, "memo")
        val _columnIndexOfItemsText: Int = getColumnIndexOrThrow(_stmt, "itemsText")
        val _columnIndexOfLinesJson: Int = getColumnIndexOrThrow(_stmt, "linesJson")
        val _columnIndexOfPhotoId: Int = getColumnIndexOrThrow(_stmt, "photoId")
        val _columnIndexOfRegionsJson: Int = getColumnIndexOrThrow(_stmt, "regionsJson")
        val _columnIndexOfAiModel: Int = getColumnIndexOrThrow(_stmt, "aiModel")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCreatedByName: Int = getColumnIndexOrThrow(_stmt, "createdByName")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfFailMessage: Int = getColumnIndexOrThrow(_stmt, "failMessage")
        val _columnIndexOfLocalImagePath: Int = getColumnIndexOrThrow(_stmt, "localImagePath")
        val _columnIndexOfScanId: Int = getColumnIndexOrThrow(_stmt, "scanId")
        val _columnIndexOfOutboxGroup: Int = getColumnIndexOrThrow(_stmt, "outboxGroup")
        val _columnIndexOfOutboxAt: Int = getColumnIndexOrThrow(_stmt, "outboxAt")
        val _columnIndexOfRawAiJson: Int = getColumnIndexOrThrow(_stmt, "rawAiJson")
        // Only one step is taken, so only the first matching row is converted.
        val _result: CachedRecord?
        if (_stmt.step()) {
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: String
          _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          val _tmpDate: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmpDate = null
          } else {
            _tmpDate = _stmt.getText(_columnIndexOfDate)
          }
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTotalAmount: Long?
          if (_stmt.isNull(_columnIndexOfTotalAmount)) {
            _tmpTotalAmount = null
          } else {
            _tmpTotalAmount = _stmt.getLong(_columnIndexOfTotalAmount)
          }
          val _tmpMemo: String
          _tmpMemo = _stmt.getText(_columnIndexOfMemo)
          val _tmpItemsText: String?
          if (_stmt.isNull(_columnIndexOfItemsText)) {
            _tmpItemsText = null
          } else {
            _tmpItemsText = _stmt.getText(_columnIndexOfItemsText)
          }
          val _tmpLinesJson: String
          _tmpLinesJson = _stmt.getText(_columnIndexOfLinesJson)
          val _tmpPhotoId: String?
          if (_stmt.isNull(_columnIndexOfPhotoId)) {
            _tmpPhotoId = null
          } else {
            _tmpPhotoId = _stmt.getText(_columnIndexOfPhotoId)
          }
          val _tmpRegionsJson: String?
          if (_stmt.isNull(_columnIndexOfRegionsJson)) {
            _tmpRegionsJson = null
          } else {
            _tmpRegionsJson = _stmt.getText(_columnIndexOfRegionsJson)
          }
          val _tmpAiModel: String?
          if (_stmt.isNull(_columnIndexOfAiModel)) {
            _tmpAiModel = null
          } else {
            _tmpAiModel = _stmt.getText(_columnIndexOfAiModel)
          }
          val _tmpEdited: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCreatedByName: String?
          if (_stmt.isNull(_columnIndexOfCreatedByName)) {
            _tmpCreatedByName = null
          } else {
            _tmpCreatedByName = _stmt.getText(_columnIndexOfCreatedByName)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpFailMessage: String?
          if (_stmt.isNull(_columnIndexOfFailMessage)) {
            _tmpFailMessage = null
          } else {
            _tmpFailMessage = _stmt.getText(_columnIndexOfFailMessage)
          }
          val _tmpLocalImagePath: String?
          if (_stmt.isNull(_columnIndexOfLocalImagePath)) {
            _tmpLocalImagePath = null
          } else {
            _tmpLocalImagePath = _stmt.getText(_columnIndexOfLocalImagePath)
          }
          val _tmpScanId: String?
          if (_stmt.isNull(_columnIndexOfScanId)) {
            _tmpScanId = null
          } else {
            _tmpScanId = _stmt.getText(_columnIndexOfScanId)
          }
          val _tmpOutboxGroup: String?
          if (_stmt.isNull(_columnIndexOfOutboxGroup)) {
            _tmpOutboxGroup = null
          } else {
            _tmpOutboxGroup = _stmt.getText(_columnIndexOfOutboxGroup)
          }
          val _tmpOutboxAt: Long
          _tmpOutboxAt = _stmt.getLong(_columnIndexOfOutboxAt)
          val _tmpRawAiJson: String?
          if (_stmt.isNull(_columnIndexOfRawAiJson)) {
            _tmpRawAiJson = null
          } else {
            _tmpRawAiJson = _stmt.getText(_columnIndexOfRawAiJson)
          }
          _result = CachedRecord(_tmpLocalId,_tmpServerId,_tmpDate,_tmpCategory,_tmpTotalAmount,_tmpMemo,_tmpItemsText,_tmpLinesJson,_tmpPhotoId,_tmpRegionsJson,_tmpAiModel,_tmpEdited,_tmpCreatedAt,_tmpUpdatedAt,_tmpCreatedByName,_tmpVersion,_tmpSeq,_tmpState,_tmpFailMessage,_tmpLocalImagePath,_tmpScanId,_tmpOutboxGroup,_tmpOutboxAt,_tmpRawAiJson)
        } else {
          // A localId with no row, for example one removed by deleteRecord, gives null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a record by serverId. The query has no ORDER BY, so when several rows share a serverId,
   * the one returned is whichever SQLite reaches first.
   */
  public override suspend fun recordByServerId(serverId: String): CachedRecord? {
    val _sql: String = "SELECT * FROM cache_records WHERE serverId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally releases the prepared statement on every path, including when the result
      // is null.
      try {
        var _argIndex: Int = 1
        // serverId is a non-null String, so the comparison is always against a real value and
        // never against NULL.
        _stmt.bindText(_argIndex, serverId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTotalAmount: Int = getColumnIndexOrThrow(_stmt, "totalAmount")
        val _columnIndexOfMemo: Int = getColumnIndexOrThrow(_stmt, "memo")
        val _columnIndexOfItemsText: Int = getColumnIndexOrThrow(_stmt, "itemsText")
        val _columnIndexOfLinesJson: Int = getColumnIndexOrThrow(_stmt, "linesJson")
        val _columnIndexOfPhotoId: Int = getColumnIndexOrThrow(_stmt, "photoId")
        val _columnIndexOfRegionsJson: Int = getColumnIndexOrThrow(_stmt, "regionsJson")
        val _columnIndexOfAiModel: Int = getColumnIndexOrThrow(_stmt, "aiModel")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCreatedByName: Int = getColumnIndexOrThrow(_stmt, "createdByName")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfFailMessage: Int = getColumnIndexOrThrow(_stmt, "failMessage")
        val _columnIndexOfLocalImagePath: Int = getColumnIndexOrThrow(_stmt, "localImagePath")
        val _columnIndexOfScanId: Int = getColumnIndexOrThrow(_stmt, "scanId")
        val _columnIndexOfOutboxGroup: Int = getColumnIndexOrThrow(_stmt, "outboxGroup")
        val _columnIndexOfOutboxAt: Int = getColumnIndexOrThrow(_stmt, "outboxAt")
        val _columnIndexOfRawAiJson: Int = getColumnIndexOrThrow(_stmt, "rawAiJson")
        val _result: CachedRecord?
        if (_stmt.step()) {
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: String
          _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          val _tmpDate: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmpDate = null
          } else {
            _tmpDate = _stmt.getText(_columnIndexOfDate)
          }
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTotalAmount: Long?
          if (_stmt.isNull(_columnIndexOfTotalAmount)) {
            _tmpTotalAmount = null
          } else {
            _tmpTotalAmount = _stmt.getLong(_columnIndexOfTotalAmount)
          }
          val _tmpMemo: String
          _tmpMemo = _stmt.getText(_columnIndexOfMemo)
          val _tmpItemsText: String?
          if (_stmt.isNull(_columnIndexOfItemsText)) {
            _tmpItemsText = null
          } else {
            _tmpItemsText = _stmt.getText(_columnIndexOfItemsText)
          }
          val _tmpLinesJson: String
          _tmpLinesJson = _stmt.getText(_columnIndexOfLinesJson)
          val _tmpPhotoId: String?
          if (_stmt.isNull(_columnIndexOfPhotoId)) {
            _tmpPhotoId = null
          } else {
            _tmpPhotoId = _stmt.getText(_columnIndexOfPhotoId)
          }
          val _tmpRegionsJson: String?
          if (_stmt.isNull(_columnIndexOfRegionsJson)) {
            _tmpRegionsJson = null
          } else {
            _tmpRegionsJson = _stmt.getText(_columnIndexOfRegionsJson)
          }
          val _tmpAiModel: String?
          if (_stmt.isNull(_columnIndexOfAiModel)) {
            _tmpAiModel = null
          } else {
            _tmpAiModel = _stmt.getText(_columnIndexOfAiModel)
          }
          val _tmpEdited: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCreatedByName: String?
          if (_stmt.isNull(_columnIndexOfCreatedByName)) {
            _tmpCreatedByName = null
          } else {
            _tmpCreatedByName = _stmt.getText(_columnIndexOfCreatedByName)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpFailMessage: String?
          if (_stmt.isNull(_columnIndexOfFailMessage)) {
            _tmpFailMessage = null
          } else {
            _tmpFailMessage = _stmt.getText(_columnIndexOfFailMessage)
          }
          val _tmpLocalImagePath: String?
          if (_stmt.isNull(_columnIndexOfLocalImagePath)) {
            _tmpLocalImagePath = null
          } else {
            _tmpLocalImagePath = _stmt.getText(_columnIndexOfLocalImagePath)
          }
          val _tmpScanId: String?
          if (_stmt.isNull(_columnIndexOfScanId)) {
            _tmpScanId = null
          } else {
            _tmpScanId = _stmt.getText(_columnIndexOfScanId)
          }
          val _tmpOutboxGroup: String?
          if (_stmt.isNull(_columnIndexOfOutboxGroup)) {
            _tmpOutboxGroup = null
          } else {
            _tmpOutboxGroup = _stmt.getText(_columnIndexOfOutboxGroup)
          }
          val _tmpOutboxAt: Long
          _tmpOutboxAt = _stmt.getLong(_columnIndexOfOutboxAt)
          val _tmpRawAiJson: String?
          if (_stmt.isNull(_columnIndexOfRawAiJson)) {
            _tmpRawAiJson = null
          } else {
            _tmpRawAiJson = _stmt.getText(_columnIndexOfRawAiJson)
          }
          _result = CachedRecord(_tmpLocalId,_tmpServerId,_tmpDate,_tmpCategory,_tmpTotalAmount,_tmpMemo,_tmpItemsText,_tmpLinesJson,_tmpPhotoId,_tmpRegionsJson,_tmpAiModel,_tmpEdited,_tmpCreatedAt,_tmpUpdatedAt,_tmpCreatedByName,_tmpVersion,_tmpSeq,_tmpState,_tmpFailMessage,_tmpLocalImagePath,_tmpScanId,_tmpOutboxGroup,_tmpOutboxAt,_tmpRawAiJson)
        } else {
          // No row with that serverId gives null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the records whose state equals the given text, ordered by oldest outboxAt first, with
   * ties broken by the lower localId. Example: outboxAt 50 with localId 9 and outboxAt 50 with
   * localId 4 come out as 4 then 9, both ahead of outboxAt 60.
   */
  public override suspend fun recordsInState(state: String): List<CachedRecord> {
    val _sql: String = "SELECT * FROM cache_records WHERE state = ? ORDER BY outboxAt, localId"
    // A read-only connection with no transaction, as for the other snapshot reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The state is bound as text; a state that no row holds yields an empty list.
        _stmt.bindText(_argIndex, state)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTotalAmount: Int = getColumnIndexOrThrow(_stmt, "totalAmount")
        val _columnIndexOfMemo: Int = getColumnIndexOrThrow(_stmt, "memo")
        val _columnIndexOfItemsText: Int = getColumnIndexOrThrow(_stmt, "itemsText")
        val _columnIndexOfLinesJson: Int = getColumnIndexOrThrow(_stmt, "linesJson")
        val _columnIndexOfPhotoId: Int = getColumnIndexOrThrow(_stmt, "photoId")
        val _columnIndexOfRegionsJson: Int = getColumnIndexOrThrow(_stmt, "regionsJson")
        val _columnIndexOfAiModel: Int = getColumnIndexOrThrow(_stmt, "aiModel")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCreatedByName: Int = getColumnIndexOrThrow(_stmt, "createdByName")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfFailMessage: Int = getColumnIndexOrThrow(_stmt, "failMessage")
        val _columnIndexOfLocalImagePath: Int = getColumnIndexOrThrow(_stmt, "localImagePath")
        val _columnIndexOfScanId: Int = getColumnIndexOrThrow(_stmt, "scanId")
        val _columnIndexOfOutboxGroup: Int = getColumnIndexOrThrow(_stmt, "outboxGroup")
        val _columnIndexOfOutboxAt: Int = getColumnIndexOrThrow(_stmt, "outboxAt")
        val _columnIndexOfRawAiJson: Int = getColumnIndexOrThrow(_stmt, "rawAiJson")
        // Filled in query order, so the list keeps the outboxAt, localId ordering.
        val _result: MutableList<CachedRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedRecord
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: String
          _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          val _tmpDate: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmpDate = null
          } else {
            _tmpDate = _stmt.getText(_columnIndexOfDate)
          }
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTotalAmount: Long?
          if (_stmt.isNull(_columnIndexOfTotalAmount)) {
            _tmpTotalAmount = null
          } else {
            _tmpTotalAmount = _stmt.getLong(_columnIndexOfTotalAmount)
          }
          val _tmpMemo: String
          _tmpMemo = _stmt.getText(_columnIndexOfMemo)
          val _tmpItemsText: String?
          if (_stmt.isNull(_columnIndexOfItemsText)) {
            _tmpItemsText = null
          } else {
            _tmpItemsText = _stmt.getText(_columnIndexOfItemsText)
          }
          val _tmpLinesJson: String
          _tmpLinesJson = _stmt.getText(_columnIndexOfLinesJson)
          val _tmpPhotoId: String?
          if (_stmt.isNull(_columnIndexOfPhotoId)) {
            _tmpPhotoId = null
          } else {
            _tmpPhotoId = _stmt.getText(_columnIndexOfPhotoId)
          }
          val _tmpRegionsJson: String?
          if (_stmt.isNull(_columnIndexOfRegionsJson)) {
            _tmpRegionsJson = null
          } else {
            _tmpRegionsJson = _stmt.getText(_columnIndexOfRegionsJson)
          }
          val _tmpAiModel: String?
          if (_stmt.isNull(_columnIndexOfAiModel)) {
            _tmpAiModel = null
          } else {
            _tmpAiModel = _stmt.getText(_columnIndexOfAiModel)
          }
          val _tmpEdited: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCreatedByName: String?
          if (_stmt.isNull(_columnIndexOfCreatedByName)) {
            _tmpCreatedByName = null
          } else {
            _tmpCreatedByName = _stmt.getText(_columnIndexOfCreatedByName)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpFailMessage: String?
          if (_stmt.isNull(_columnIndexOfFailMessage)) {
            _tmpFailMessage = null
          } else {
            _tmpFailMessage = _stmt.getText(_columnIndexOfFailMessage)
          }
          val _tmpLocalImagePath: String?
          if (_stmt.isNull(_columnIndexOfLocalImagePath)) {
            _tmpLocalImagePath = null
          } else {
            _tmpLocalImagePath = _stmt.getText(_columnIndexOfLocalImagePath)
          }
          val _tmpScanId: String?
          if (_stmt.isNull(_columnIndexOfScanId)) {
            _tmpScanId = null
          } else {
            _tmpScanId = _stmt.getText(_columnIndexOfScanId)
          }
          val _tmpOutboxGroup: String?
          if (_stmt.isNull(_columnIndexOfOutboxGroup)) {
            _tmpOutboxGroup = null
          } else {
            _tmpOutboxGroup = _stmt.getText(_columnIndexOfOutboxGroup)
          }
          val _tmpOutboxAt: Long
          _tmpOutboxAt = _stmt.getLong(_columnIndexOfOutboxAt)
          val _tmpRawAiJson: String?
          if (_stmt.isNull(_columnIndexOfRawAiJson)) {
            _tmpRawAiJson = null
          } else {
            _tmpRawAiJson = _stmt.getText(_columnIndexOfRawAiJson)
          }
          _item = CachedRecord(_tmpLocalId,_tmpServerId,_tmpDate,_tmpCategory,_tmpTotalAmount,_tmpMemo,_tmpItemsText,_tmpLinesJson,_tmpPhotoId,_tmpRegionsJson,_tmpAiModel,_tmpEdited,_tmpCreatedAt,_tmpUpdatedAt,_tmpCreatedByName,_tmpVersion,_tmpSeq,_tmpState,_tmpFailMessage,_tmpLocalImagePath,_tmpScanId,_tmpOutboxGroup,_tmpOutboxAt,_tmpRawAiJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every record whose state is anything other than 'synced', and counts again after each
   * change to cache_records. deleteSyncedRecords removes exactly the rows this count leaves out.
   */
  public override fun observeUnsent(): Flow<Int> {
    // Rows with a NULL state would be left out as well, because a comparison with NULL is not
    // true. The adapters here always bind state as text.
    val _sql: String = "SELECT COUNT(*) FROM cache_records WHERE state != 'synced'"
    // Listens on the same table as observeCount, so both counts refresh after the same writes.
    return createFlow(__db, false, arrayOf("cache_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // Reads the single COUNT row the same way observeCount does, with 0 as the fallback.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Collects every non-null localImagePath across all records. There is no ORDER BY, so the order
   * is not fixed, and duplicates are kept when two records share a path.
   */
  public override suspend fun localImagePaths(): List<String> {
    val _sql: String = "SELECT localImagePath FROM cache_records WHERE localImagePath IS NOT NULL"
    // A one-shot read on a read-only connection, with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Position 0 is the only selected column. The IS NOT NULL filter is what allows it to be
          // read without an isNull check.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams the stock rows sorted by category, then name, then unit, and runs again after each
   * change to cache_stock.
   */
  public override fun observeStock(): Flow<List<CachedStock>> {
    val _sql: String = "SELECT * FROM cache_stock ORDER BY category, name, unit"
    // Only cache_stock is listed, so writes to cache_records or cache_meta do not trigger this
    // Flow.
    return createFlow(__db, false, arrayOf("cache_stock")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are looked up by name; a missing stock column throws before any row is read.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfNameKey: Int = getColumnIndexOrThrow(_stmt, "nameKey")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfLastInDate: Int = getColumnIndexOrThrow(_stmt, "lastInDate")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        // An empty cache_stock emits an empty list.
        val _result: MutableList<CachedStock> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedStock
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: String
          _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpNameKey: String
          _tmpNameKey = _stmt.getText(_columnIndexOfNameKey)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpQuantity: Double
          // Read as a Double to match the bindDouble used by both stock adapters.
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          // lastInDate is the only stock column that can be NULL, so it is the only one checked
          // with isNull.
          val _tmpLastInDate: String?
          if (_stmt.isNull(_columnIndexOfLastInDate)) {
            _tmpLastInDate = null
          } else {
            _tmpLastInDate = _stmt.getText(_columnIndexOfLastInDate)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          // A positional constructor call: the 11 arguments must stay in CachedStock's declared
          // order.
          _item = CachedStock(_tmpLocalId,_tmpServerId,_tmpCategory,_tmpNameKey,_tmpName,_tmpQuantity,_tmpUnit,_tmpLastInDate,_tmpUpdatedAt,_tmpVersion,_tmpSeq)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The snapshot counterpart of observeStock, with the same SQL, read on a read-only connection
   * without a transaction.
   */
  public override suspend fun stock(): List<CachedStock> {
    // Kept identical to observeStock's text so that the snapshot and the stream agree on order.
    val _sql: String = "SELECT * FROM cache_stock ORDER BY category, name, unit"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfNameKey: Int = getColumnIndexOrThrow(_stmt, "nameKey")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfLastInDate: Int = getColumnIndexOrThrow(_stmt, "lastInDate")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        // An empty table yields an empty list.
        val _result: MutableList<CachedStock> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedStock
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: String
          _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpNameKey: String
          _tmpNameKey = _stmt.getText(_columnIndexOfNameKey)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpLastInDate: String?
          if (_stmt.isNull(_columnIndexOfLastInDate)) {
            _tmpLastInDate = null
          } else {
            _tmpLastInDate = _stmt.getText(_columnIndexOfLastInDate)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          _item = CachedStock(_tmpLocalId,_tmpServerId,_tmpCategory,_tmpNameKey,_tmpName,_tmpQuantity,_tmpUnit,_tmpLastInDate,_tmpUpdatedAt,_tmpVersion,_tmpSeq)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one stock row by localId and returns null when none matches. Only the first step is
   * read.
   */
  public override suspend fun stockRow(localId: Long): CachedStock? {
    val _sql: String = "SELECT * FROM cache_stock WHERE localId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the id to the single placeholder at position 1.
        _stmt.bindLong(_argIndex, localId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfNameKey: Int = getColumnIndexOrThrow(_stmt, "nameKey")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfLastInDate: Int = getColumnIndexOrThrow(_stmt, "lastInDate")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _result: CachedStock?
        if (_stmt.step()) {
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: String
          _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpNameKey: String
          _tmpNameKey = _stmt.getText(_columnIndexOfNameKey)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpLastInDate: String?
          if (_stmt.isNull(_columnIndexOfLastInDate)) {
            _tmpLastInDate = null
          } else {
            _tmpLastInDate = _stmt.getText(_columnIndexOfLastInDate)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          _result = CachedStock(_tmpLocalId,_tmpServerId,_tmpCategory,_tmpNameKey,_tmpName,_tmpQuantity,_tmpUnit,_tmpLastInDate,_tmpUpdatedAt,_tmpVersion,_tmpSeq)
        } else {
          // No match gives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches a stock row by serverId. With several matches and no ORDER BY, SQLite decides which
   * one comes back.
   */
  public override suspend fun stockByServerId(serverId: String): CachedStock? {
    val _sql: String = "SELECT * FROM cache_stock WHERE serverId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bound as text to the single placeholder.
        _stmt.bindText(_argIndex, serverId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfNameKey: Int = getColumnIndexOrThrow(_stmt, "nameKey")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfLastInDate: Int = getColumnIndexOrThrow(_stmt, "lastInDate")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _result: CachedStock?
        if (_stmt.step()) {
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: String
          _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpNameKey: String
          _tmpNameKey = _stmt.getText(_columnIndexOfNameKey)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpLastInDate: String?
          if (_stmt.isNull(_columnIndexOfLastInDate)) {
            _tmpLastInDate = null
          } else {
            _tmpLastInDate = _stmt.getText(_columnIndexOfLastInDate)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          _result = CachedStock(_tmpLocalId,_tmpServerId,_tmpCategory,_tmpNameKey,_tmpName,_tmpQuantity,_tmpUnit,_tmpLastInDate,_tmpUpdatedAt,_tmpVersion,_tmpSeq)
        } else {
          // No match gives null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the v stored under key k. Null comes back both when no row has that key and when the
   * stored v is NULL, and the caller cannot tell the two cases apart.
   */
  public override suspend fun meta(k: String): String? {
    val _sql: String = "SELECT v FROM cache_meta WHERE k = ?"
    // A read-only connection with no transaction, like the other lookups.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, k)
        val _result: String?
        if (_stmt.step()) {
          // Only the first matching row is read, and its single column sits at position 0.
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          // An unknown key gives null, as does a key removed by deleteMeta.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the record with this localId in a write transaction. An id with no row deletes nothing
   * and raises no error. Collectors of the cache_records Flows then receive fresh results.
   */
  public override suspend fun deleteRecord(localId: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM cache_records WHERE localId = ?"
    // use closes the statement after the single step, even when the step throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, localId)
      // One step runs the whole DELETE; there are no rows to read back.
      _stmt.step()
    }
  }

  /**
   * Deletes every record whose state is exactly 'synced', leaving the rows that observeUnsent
   * counts. The literal must match the text written into state.
   */
  public override suspend fun deleteSyncedRecords(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM cache_records WHERE state = 'synced'"
    // A single step deletes all matching rows at once.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Removes every stock row with this serverId, so rows that share one serverId are deleted
   * together.
   */
  public override suspend fun deleteStockByServerId(serverId: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM cache_stock WHERE serverId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Bound as text to the single placeholder; a serverId that no row holds deletes nothing.
      _stmt.bindText(_argIndex, serverId)
      _stmt.step()
    }
  }

  /**
   * Empties cache_stock; observeStock then emits an empty list.
   */
  public override suspend fun deleteAllStock(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM cache_stock"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Clears every key in cache_meta, so meta returns null for any key until putMeta writes it
   * again.
   */
  public override suspend fun deleteMeta(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM cache_meta"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Empties cache_records whatever the state of each row, unsynced ones included. observeRecords
   * then emits an empty list, and both counts fall to 0.
   */
  public override suspend fun deleteAllRecords(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM cache_records"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Lists the type converter classes this DAO needs. The list is empty because every field maps
   * directly onto a Long, Double or text column, or onto a Boolean stored as 0/1.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
