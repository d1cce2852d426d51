/*
 * Stores inventory records, their line items, stock rows and the links between records and stock
 * in SQLite through Room, as the concrete side of the abstract InventoryDao. Six adapters are
 * built once in the constructor. Each pairs an INSERT or UPDATE statement with a bind step that
 * turns entity fields into positional parameters, and all of them share one InventoryConverters
 * for dates, regions and string sets. The combined operations, such as inserting a record with its
 * items and stock, run the inherited body inside one transaction, so its writes commit or roll
 * back together. Reads either run once as a suspending call or return a Flow that reruns its query
 * when the named tables change. Record reads load each record's items with a second query keyed by
 * record id.
 */
package com.velnerio.feature.inventory.`data`

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnerio.core.common.NormRect
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.UndoOutcome
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Every method prepares, binds, steps and closes its own statement on the connection Room hands
 * in, so no statement outlives the call that made it and no state is shared between calls beyond
 * the two fields below.
 */
@Suppress("DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantBackticks", "AutoboxingStateCreation", "PrivatePropertyName", "SqlResolve", "LocalVariableName")
public class InventoryDao_Impl(
  __db: RoomDatabase,
) : InventoryDao() {
  /**
   * Database that every perform, transaction and flow helper below runs against; assigned once in
   * init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance is shared by every adapter and reader, so a column is always written
   * and read back with the same text form for LocalDate, NormRect and Set<String>. Because it is
   * built here, getRequiredConverters has nothing to ask for.
   */
  private val __inventoryConverters: InventoryConverters = InventoryConverters()

  /**
   * Insert adapters, one per table this class writes. insertAndReturnId gives back the new row id,
   * while insert with a list binds and steps the same prepared statement once per element.
   */
  private val __insertAdapterOfInventoryRecordEntity: EntityInsertAdapter<InventoryRecordEntity>
  private val __insertAdapterOfInventoryItemEntity: EntityInsertAdapter<InventoryItemEntity>
  private val __insertAdapterOfStockItemEntity: EntityInsertAdapter<StockItemEntity>
  private val __insertAdapterOfStockLinkEntity: EntityInsertAdapter<StockLinkEntity>
  /**
   * Update adapters match on the primary key, so an entity whose id is not in the table changes
   * nothing and raises no error.
   */
  private val __updateAdapterOfInventoryRecordEntity: EntityDeleteOrUpdateAdapter<InventoryRecordEntity>
  private val __updateAdapterOfStockItemEntity: EntityDeleteOrUpdateAdapter<StockItemEntity>
  init {
    this.__db = __db
    // Binds the record's 17 values in the column order of the query. Nullable fields go through
    // bindNull, so a missing date, amount, region, AI field or items text is stored as SQL NULL
    // rather than as empty text.
    this.__insertAdapterOfInventoryRecordEntity = object : EntityInsertAdapter<InventoryRecordEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so an entity still at id 0 leaves the key to the
      // table, while a nonzero id is written as given. OR ABORT makes a constraint clash fail this
      // statement with an exception.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `inventory_records` (`id`,`date`,`totalAmount`,`memo`,`imagePath`,`dateRegion`,`amountRegion`,`itemsRegion`,`aiProvider`,`aiModel`,`rawAiJson`,`edited`,`needsReview`,`createdAt`,`updatedAt`,`itemsText`,`category`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: InventoryRecordEntity) {
        // The raw id is bound here even when it is 0; the nullif in the query decides whether it
        // is kept.
        statement.bindLong(1, entity.id)
        // A null result from the converter is stored as NULL, and readers turn NULL back into a
        // null LocalDate.
        val _tmp: String? = __inventoryConverters.localDateToText(entity.date)
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmp)
        }
        // totalAmount is a nullable Long, so an unknown amount is NULL rather than 0; the SUM in
        // observeTotals skips such rows.
        val _tmpTotalAmount: Long? = entity.totalAmount
        if (_tmpTotalAmount == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpTotalAmount)
        }
        // memo and imagePath are non-null and are bound as text with no NULL branch.
        statement.bindText(4, entity.memo)
        statement.bindText(5, entity.imagePath)
        // The three regions are each converted to text separately, and each may be NULL on its
        // own.
        val _tmp_1: String? = __inventoryConverters.normRectToText(entity.dateRegion)
        if (_tmp_1 == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmp_1)
        }
        val _tmp_2: String? = __inventoryConverters.normRectToText(entity.amountRegion)
        if (_tmp_2 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_2)
        }
        val _tmp_3: String? = __inventoryConverters.normRectToText(entity.itemsRegion)
        if (_tmp_3 == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmp_3)
        }
        val _tmpAiProvider: String? = entity.aiProvider
        if (_tmpAiProvider == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpAiProvider)
        }
        val _tmpAiModel: String? = entity.aiModel
        if (_tmpAiModel == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpAiModel)
        }
        val _tmpRawAiJson: String? = entity.rawAiJson
        if (_tmpRawAiJson == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpRawAiJson)
        }
        // Booleans are stored as 1 or 0; the readers treat any nonzero value as true.
        val _tmp_4: Int = if (entity.edited) 1 else 0
        statement.bindLong(12, _tmp_4.toLong())
        // needsReview is never bound as NULL: the set is always converted to text, so an empty set
        // is stored as whatever text the converter makes for it.
        statement.bindText(13, __inventoryConverters.stringSetToText(entity.needsReview))
        // createdAt and updatedAt are plain Longs, and observeAll sorts by createdAt while
        // observeTotals filters undated records by it.
        statement.bindLong(14, entity.createdAt)
        statement.bindLong(15, entity.updatedAt)
        val _tmpItemsText: String? = entity.itemsText
        if (_tmpItemsText == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpItemsText)
        }
        // category is non-null text, bound last to match its place in the column list.
        statement.bindText(17, entity.category)
      }
    }
    // Item insert: recordId ties each item to its record, and the record reads later gather items
    // by that column.
    this.__insertAdapterOfInventoryItemEntity = object : EntityInsertAdapter<InventoryItemEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `inventory_items` (`id`,`recordId`,`position`,`name`,`quantity`,`unit`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: InventoryItemEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.recordId)
        // position is an Int widened to Long for binding; the relation loader narrows it back with
        // toInt.
        statement.bindLong(3, entity.position.toLong())
        statement.bindText(4, entity.name)
        val _tmpQuantity: Double? = entity.quantity
        if (_tmpQuantity == null) {
          statement.bindNull(5)
        } else {
          // An item's quantity stays NULL when unknown, unlike stock rows and links, where
          // quantity is always a bound Double.
          statement.bindDouble(5, _tmpQuantity)
        }
        statement.bindText(6, entity.unit)
      }
    }
    // Stock insert writes category, nameKey and unit, the same three columns stockByRow uses to
    // find a row.
    this.__insertAdapterOfStockItemEntity = object : EntityInsertAdapter<StockItemEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `stock_items` (`id`,`category`,`nameKey`,`name`,`quantity`,`unit`,`lastInDate`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StockItemEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.category)
        statement.bindText(3, entity.nameKey)
        statement.bindText(4, entity.name)
        statement.bindDouble(5, entity.quantity)
        statement.bindText(6, entity.unit)
        // lastInDate is the only nullable column in a stock row; a null converter result is stored
        // as NULL.
        val _tmp: String? = __inventoryConverters.localDateToText(entity.lastInDate)
        if (_tmp == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp)
        }
        statement.bindLong(8, entity.updatedAt)
      }
    }
    // Link insert copies category, nameKey, unit and quantity onto the link itself, so the link
    // keeps them even after its rowId is cleared.
    this.__insertAdapterOfStockLinkEntity = object : EntityInsertAdapter<StockLinkEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `stock_links` (`id`,`recordId`,`rowId`,`category`,`nameKey`,`unit`,`quantity`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StockLinkEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.recordId)
        // rowId is nullable, so a link can point at no stock row, which is the state detachLinks
        // leaves behind.
        val _tmpRowId: Long? = entity.rowId
        if (_tmpRowId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpRowId)
        }
        statement.bindText(4, entity.category)
        statement.bindText(5, entity.nameKey)
        statement.bindText(6, entity.unit)
        statement.bindDouble(7, entity.quantity)
      }
    }
    // Rewrites every column, id included, and binds the id again at position 18 for the WHERE
    // clause. For id 7 the statement becomes SET id = 7, ... WHERE id = 7, so the key stays the
    // same.
    this.__updateAdapterOfInventoryRecordEntity = object : EntityDeleteOrUpdateAdapter<InventoryRecordEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `inventory_records` SET `id` = ?,`date` = ?,`totalAmount` = ?,`memo` = ?,`imagePath` = ?,`dateRegion` = ?,`amountRegion` = ?,`itemsRegion` = ?,`aiProvider` = ?,`aiModel` = ?,`rawAiJson` = ?,`edited` = ?,`needsReview` = ?,`createdAt` = ?,`updatedAt` = ?,`itemsText` = ?,`category` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: InventoryRecordEntity) {
        statement.bindLong(1, entity.id)
        val _tmp: String? = __inventoryConverters.localDateToText(entity.date)
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmp)
        }
        val _tmpTotalAmount: Long? = entity.totalAmount
        if (_tmpTotalAmount == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpTotalAmount)
        }
        statement.bindText(4, entity.memo)
        statement.bindText(5, entity.imagePath)
        val _tmp_1: String? = __inventoryConverters.normRectToText(entity.dateRegion)
        if (_tmp_1 == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmp_1)
        }
        val _tmp_2: String? = __inventoryConverters.normRectToText(entity.amountRegion)
        if (_tmp_2 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_2)
        }
        val _tmp_3: String? = __inventoryConverters.normRectToText(entity.itemsRegion)
        if (_tmp_3 == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmp_3)
        }
        val _tmpAiProvider: String? = entity.aiProvider
        if (_tmpAiProvider == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpAiProvider)
        }
        val _tmpAiModel: String? = entity.aiModel
        if (_tmpAiModel == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpAiModel)
        }
        val _tmpRawAiJson: String? = entity.rawAiJson
        if (_tmpRawAiJson == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpRawAiJson)
        }
        val _tmp_4: Int = if (entity.edited) 1 else 0
        statement.bindLong(12, _tmp_4.toLong())
        statement.bindText(13, __inventoryConverters.stringSetToText(entity.needsReview))
        statement.bindLong(14, entity.createdAt)
        statement.bindLong(15, entity.updatedAt)
        val _tmpItemsText: String? = entity.itemsText
        if (_tmpItemsText == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpItemsText)
        }
        statement.bindText(17, entity.category)
        // Both id bindings come from entity.id, which keeps SET id equal to WHERE id.
        statement.bindLong(18, entity.id)
      }
    }
    // Has the same shape as the record update: eight SET values, then the id again at position 9
    // for the WHERE clause.
    this.__updateAdapterOfStockItemEntity = object : EntityDeleteOrUpdateAdapter<StockItemEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `stock_items` SET `id` = ?,`category` = ?,`nameKey` = ?,`name` = ?,`quantity` = ?,`unit` = ?,`lastInDate` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StockItemEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.category)
        statement.bindText(3, entity.nameKey)
        statement.bindText(4, entity.name)
        statement.bindDouble(5, entity.quantity)
        statement.bindText(6, entity.unit)
        val _tmp: String? = __inventoryConverters.localDateToText(entity.lastInDate)
        if (_tmp == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp)
        }
        statement.bindLong(8, entity.updatedAt)
        statement.bindLong(9, entity.id)
      }
    }
  }

  /**
   * Runs on a read-write connection inside a transaction (the false, true arguments) and returns
   * the row id of the inserted record.
   */
  public override suspend fun insertRecord(record: InventoryRecordEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInventoryRecordEntity.insertAndReturnId(_connection, record)
  }

  /**
   * All elements are inserted within one transaction, so an element that aborts rolls back the
   * earlier ones from this call. An empty list writes nothing.
   */
  public override suspend fun insertItems(items: List<InventoryItemEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInventoryItemEntity.insert(_connection, items)
  }

  /**
   * Returns the new stock row id; a unique clash, if the table has one, surfaces as an exception
   * from OR ABORT.
   */
  public override suspend fun insertStock(item: StockItemEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStockItemEntity.insertAndReturnId(_connection, item)
  }

  public override suspend fun insertLinks(links: List<StockLinkEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStockLinkEntity.insert(_connection, links)
  }

  /**
   * The changed-row count from handle is dropped, so callers cannot tell whether any row matched
   * the id.
   */
  public override suspend fun updateRecord(record: InventoryRecordEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfInventoryRecordEntity.handle(_connection, record)
  }

  public override suspend fun updateStock(item: StockItemEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfStockItemEntity.handle(_connection, item)
  }

  /**
   * The inherited body runs inside performInTransactionSuspending, so every write it makes through
   * this DAO commits together, and if it throws, none of them stay.
   */
  public override suspend fun insertWithItems(record: InventoryRecordEntity, items: List<InventoryItemEntity>): Long {
    return performInTransactionSuspending(__db)  {
      super@InventoryDao_Impl.insertWithItems(record, items)
    }
  }

  /**
   * Uses the same wrapping for a batch: the ids come from the inherited body, and a failure on any
   * pair undoes the whole batch.
   */
  public override suspend fun insertAllWithItems(records: List<Pair<InventoryRecordEntity,
      List<InventoryItemEntity>>>): List<Long> {
    return performInTransactionSuspending(__db)  {
      super@InventoryDao_Impl.insertAllWithItems(records)
    }
  }

  /**
   * The inherited update body runs as one transaction, so other readers never see a record updated
   * without its items.
   */
  public override suspend fun updateWithItems(record: InventoryRecordEntity,
      items: List<InventoryItemEntity>) {
    return performInTransactionSuspending(__db)  {
      super@InventoryDao_Impl.updateWithItems(record, items)
    }
  }

  /**
   * now is passed through unchanged to the inherited body; the transaction covers both the record
   * and the stock writes it makes.
   */
  public override suspend fun insertWithItemsAndStock(
    record: InventoryRecordEntity,
    items: List<InventoryItemEntity>,
    now: Long,
  ): Long {
    return performInTransactionSuspending(__db)  {
      super@InventoryDao_Impl.insertWithItemsAndStock(record, items, now)
    }
  }

  /**
   * Batch form with a shared now; one transaction spans every record in the list.
   */
  public override suspend fun insertAllWithItemsAndStock(records: List<Pair<InventoryRecordEntity,
      List<InventoryItemEntity>>>, now: Long): List<Long> {
    return performInTransactionSuspending(__db)  {
      super@InventoryDao_Impl.insertAllWithItemsAndStock(records, now)
    }
  }

  /**
   * The record, items and stock changes from the inherited body commit as a unit.
   */
  public override suspend fun updateWithItemsAndStock(
    record: InventoryRecordEntity,
    items: List<InventoryItemEntity>,
    now: Long,
  ) {
    return performInTransactionSuspending(__db)  {
      super@InventoryDao_Impl.updateWithItemsAndStock(record, items, now)
    }
  }

  /**
   * Returns whatever count the inherited body computes; the transaction covers the whole body,
   * including any reads it makes before deleting.
   */
  public override suspend fun deleteRecordsAndStock(ids: Collection<Long>, now: Long): Int {
    return performInTransactionSuspending(__db)  {
      super@InventoryDao_Impl.deleteRecordsAndStock(ids, now)
    }
  }

  /**
   * The UndoOutcome comes straight from the inherited body, and an exception there rolls back
   * every change made in it.
   */
  public override suspend fun deleteUnchangedRecordsAndStock(saved: List<InventoryRecord>,
      now: Long): UndoOutcome {
    return performInTransactionSuspending(__db)  {
      super@InventoryDao_Impl.deleteUnchangedRecordsAndStock(saved, now)
    }
  }

  /**
   * Even this single-row delete runs the inherited body in a transaction, so anything it does
   * beside removing the row is applied together with it.
   */
  public override suspend fun deleteStockRow(id: Long): Boolean = performInTransactionSuspending(__db)  {
    super@InventoryDao_Impl.deleteStockRow(id)
  }

  /**
   * Emits every record, newest createdAt first, each with its items. The flow watches both tables,
   * so a change to items alone also produces a new list.
   */
  public override fun observeAll(): Flow<List<RecordWithItems>> {
    val _sql: String = "SELECT * FROM inventory_records ORDER BY createdAt DESC"
    // The true argument runs each query run in a transaction, so the record query and the item
    // query read the same database state.
    return createFlow(__db, true, arrayOf("inventory_items", "inventory_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are looked up by name once per run; a missing column throws rather than
        // reading the wrong slot.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTotalAmount: Int = getColumnIndexOrThrow(_stmt, "totalAmount")
        val _columnIndexOfMemo: Int = getColumnIndexOrThrow(_stmt, "memo")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
        val _columnIndexOfDateRegion: Int = getColumnIndexOrThrow(_stmt, "dateRegion")
        val _columnIndexOfAmountRegion: Int = getColumnIndexOrThrow(_stmt, "amountRegion")
        val _columnIndexOfItemsRegion: Int = getColumnIndexOrThrow(_stmt, "itemsRegion")
        val _columnIndexOfAiProvider: Int = getColumnIndexOrThrow(_stmt, "aiProvider")
        val _columnIndexOfAiModel: Int = getColumnIndexOrThrow(_stmt, "aiModel")
        val _columnIndexOfRawAiJson: Int = getColumnIndexOrThrow(_stmt, "rawAiJson")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfNeedsReview: Int = getColumnIndexOrThrow(_stmt, "needsReview")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfItemsText: Int = getColumnIndexOrThrow(_stmt, "itemsText")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        // Maps each record id to the list its items will be added to; filled in the first pass and
        // read in the second.
        val _collectionItems: LongSparseArray<MutableList<InventoryItemEntity>> = LongSparseArray<MutableList<InventoryItemEntity>>()
        // The first pass only gathers ids and creates one empty list per record; the containsKey
        // check keeps the existing list if an id appears again.
        while (_stmt.step()) {
          val _key: Long
          _key = _stmt.getLong(_columnIndexOfId)
          if (!_collectionItems.containsKey(_key)) {
            _collectionItems.put(_key, mutableListOf<InventoryItemEntity>())
          }
        }
        // reset rewinds the statement, so the second loop reads the same rows from the beginning.
        _stmt.reset()
        // Items are loaded before any record is built, so each list is complete when it is
        // attached; a record with no items keeps its empty list.
        __fetchRelationshipInventoryItems(_connection, _collectionItems)
        val _result: MutableList<RecordWithItems> = mutableListOf<RecordWithItems>()
        while (_stmt.step()) {
          val _item: RecordWithItems
          val _tmpEntity: InventoryRecordEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDate: LocalDate?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfDate)
          }
          // A NULL date column becomes null text, which the converter turns back into a LocalDate
          // or null.
          _tmpDate = __inventoryConverters.textToLocalDate(_tmp)
          val _tmpTotalAmount: Long?
          if (_stmt.isNull(_columnIndexOfTotalAmount)) {
            _tmpTotalAmount = null
          } else {
            _tmpTotalAmount = _stmt.getLong(_columnIndexOfTotalAmount)
          }
          val _tmpMemo: String
          _tmpMemo = _stmt.getText(_columnIndexOfMemo)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpDateRegion: NormRect?
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfDateRegion)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfDateRegion)
          }
          _tmpDateRegion = __inventoryConverters.textToNormRect(_tmp_1)
          val _tmpAmountRegion: NormRect?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfAmountRegion)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfAmountRegion)
          }
          _tmpAmountRegion = __inventoryConverters.textToNormRect(_tmp_2)
          val _tmpItemsRegion: NormRect?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfItemsRegion)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfItemsRegion)
          }
          _tmpItemsRegion = __inventoryConverters.textToNormRect(_tmp_3)
          val _tmpAiProvider: String?
          if (_stmt.isNull(_columnIndexOfAiProvider)) {
            _tmpAiProvider = null
          } else {
            _tmpAiProvider = _stmt.getText(_columnIndexOfAiProvider)
          }
          val _tmpAiModel: String?
          if (_stmt.isNull(_columnIndexOfAiModel)) {
            _tmpAiModel = null
          } else {
            _tmpAiModel = _stmt.getText(_columnIndexOfAiModel)
          }
          val _tmpRawAiJson: String?
          if (_stmt.isNull(_columnIndexOfRawAiJson)) {
            _tmpRawAiJson = null
          } else {
            _tmpRawAiJson = _stmt.getText(_columnIndexOfRawAiJson)
          }
          val _tmpEdited: Boolean
          val _tmp_4: Int
          // edited is read as a Long and compared with 0, matching the 1 or 0 written by the
          // adapters.
          _tmp_4 = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp_4 != 0
          val _tmpNeedsReview: Set<String>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfNeedsReview)
          // needsReview is read with getText and no NULL check, matching the non-null write in the
          // adapters.
          _tmpNeedsReview = __inventoryConverters.textToStringSet(_tmp_5)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpItemsText: String?
          if (_stmt.isNull(_columnIndexOfItemsText)) {
            _tmpItemsText = null
          } else {
            _tmpItemsText = _stmt.getText(_columnIndexOfItemsText)
          }
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          // Constructor arguments follow the entity's field order, which here matches the column
          // order of the insert.
          _tmpEntity = InventoryRecordEntity(_tmpId,_tmpDate,_tmpTotalAmount,_tmpMemo,_tmpImagePath,_tmpDateRegion,_tmpAmountRegion,_tmpItemsRegion,_tmpAiProvider,_tmpAiModel,_tmpRawAiJson,_tmpEdited,_tmpNeedsReview,_tmpCreatedAt,_tmpUpdatedAt,_tmpItemsText,_tmpCategory)
          val _tmpItemsCollection: MutableList<InventoryItemEntity>
          val _key_1: Long
          _key_1 = _stmt.getLong(_columnIndexOfId)
          // Every id was put in the map during the first pass, so checkNotNull fails only if the
          // second pass yields an id the first did not.
          _tmpItemsCollection = checkNotNull(_collectionItems.get(_key_1))
          _item = RecordWithItems(_tmpEntity,_tmpItemsCollection)
          _result += _item
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same two-pass read as observeAll for a single id, read-only and in a transaction, so
   * the record and its items come from one state. Returns null when no row has the id.
   */
  public override suspend fun getById(id: Long): RecordWithItems? {
    val _sql: String = "SELECT * FROM inventory_records WHERE id = ?"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTotalAmount: Int = getColumnIndexOrThrow(_stmt, "totalAmount")
        val _columnIndexOfMemo: Int = getColumnIndexOrThrow(_stmt, "memo")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
        val _columnIndexOfDateRegion: Int = getColumnIndexOrThrow(_stmt, "dateRegion")
        val _columnIndexOfAmountRegion: Int = getColumnIndexOrThrow(_stmt, "amountRegion")
        val _columnIndexOfItemsRegion: Int = getColumnIndexOrThrow(_stmt, "itemsRegion")
        val _columnIndexOfAiProvider: Int = getColumnIndexOrThrow(_stmt, "aiProvider")
        val _columnIndexOfAiModel: Int = getColumnIndexOrThrow(_stmt, "aiModel")
        val _columnIndexOfRawAiJson: Int = getColumnIndexOrThrow(_stmt, "rawAiJson")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfNeedsReview: Int = getColumnIndexOrThrow(_stmt, "needsReview")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfItemsText: Int = getColumnIndexOrThrow(_stmt, "itemsText")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _collectionItems: LongSparseArray<MutableList<InventoryItemEntity>> = LongSparseArray<MutableList<InventoryItemEntity>>()
        // The first pass collects the id of each matching row, so the item query asks only for
        // those ids.
        while (_stmt.step()) {
          val _key: Long
          _key = _stmt.getLong(_columnIndexOfId)
          if (!_collectionItems.containsKey(_key)) {
            _collectionItems.put(_key, mutableListOf<InventoryItemEntity>())
          }
        }
        _stmt.reset()
        __fetchRelationshipInventoryItems(_connection, _collectionItems)
        val _result: RecordWithItems?
        if (_stmt.step()) {
          val _tmpEntity: InventoryRecordEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDate: LocalDate?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfDate)
          }
          _tmpDate = __inventoryConverters.textToLocalDate(_tmp)
          val _tmpTotalAmount: Long?
          if (_stmt.isNull(_columnIndexOfTotalAmount)) {
            _tmpTotalAmount = null
          } else {
            _tmpTotalAmount = _stmt.getLong(_columnIndexOfTotalAmount)
          }
          val _tmpMemo: String
          _tmpMemo = _stmt.getText(_columnIndexOfMemo)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpDateRegion: NormRect?
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfDateRegion)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfDateRegion)
          }
          _tmpDateRegion = __inventoryConverters.textToNormRect(_tmp_1)
          val _tmpAmountRegion: NormRect?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfAmountRegion)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfAmountRegion)
          }
          _tmpAmountRegion = __inventoryConverters.textToNormRect(_tmp_2)
          val _tmpItemsRegion: NormRect?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfItemsRegion)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfItemsRegion)
          }
          _tmpItemsRegion = __inventoryConverters.textToNormRect(_tmp_3)
          val _tmpAiProvider: String?
          if (_stmt.isNull(_columnIndexOfAiProvider)) {
            _tmpAiProvider = null
          } else {
            _tmpAiProvider = _stmt.getText(_columnIndexOfAiProvider)
          }
          val _tmpAiModel: String?
          if (_stmt.isNull(_columnIndexOfAiModel)) {
            _tmpAiModel = null
          } else {
            _tmpAiModel = _stmt.getText(_columnIndexOfAiModel)
          }
          val _tmpRawAiJson: String?
          if (_stmt.isNull(_columnIndexOfRawAiJson)) {
            _tmpRawAiJson = null
          } else {
            _tmpRawAiJson = _stmt.getText(_columnIndexOfRawAiJson)
          }
          val _tmpEdited: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp_4 != 0
          val _tmpNeedsReview: Set<String>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfNeedsReview)
          _tmpNeedsReview = __inventoryConverters.textToStringSet(_tmp_5)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpItemsText: String?
          if (_stmt.isNull(_columnIndexOfItemsText)) {
            _tmpItemsText = null
          } else {
            _tmpItemsText = _stmt.getText(_columnIndexOfItemsText)
          }
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          _tmpEntity = InventoryRecordEntity(_tmpId,_tmpDate,_tmpTotalAmount,_tmpMemo,_tmpImagePath,_tmpDateRegion,_tmpAmountRegion,_tmpItemsRegion,_tmpAiProvider,_tmpAiModel,_tmpRawAiJson,_tmpEdited,_tmpNeedsReview,_tmpCreatedAt,_tmpUpdatedAt,_tmpItemsText,_tmpCategory)
          val _tmpItemsCollection: MutableList<InventoryItemEntity>
          val _key_1: Long
          _key_1 = _stmt.getLong(_columnIndexOfId)
          _tmpItemsCollection = checkNotNull(_collectionItems.get(_key_1))
          _result = RecordWithItems(_tmpEntity,_tmpItemsCollection)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the record count and emits again whenever inventory_records changes. COUNT(*) always
   * returns one row, so the 0 branch is only a fallback.
   */
  public override fun observeCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM inventory_records"
    return createFlow(__db, false, arrayOf("inventory_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count comes back as a Long and is narrowed to Int.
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

  public override fun observeTotals(
    start: LocalDate,
    end: LocalDate,
    startMillis: Long,
    endMillisExclusive: Long,
  ): Flow<CountAndTotal> {
    // A dated record counts when its date text lies between start and end, both ends included. An
    // undated record counts when createdAt falls in the half-open range from startMillis up to
    // endMillisExclusive. SUM skips NULL amounts, and COALESCE turns an all-NULL or empty sum into
    // 0. For example, three matching records with amounts 100, NULL and 250 give recordCount 3 and
    // amountSum 350.
    val _sql: String = """
        |
        |        SELECT COUNT(*) AS recordCount, COALESCE(SUM(totalAmount), 0) AS amountSum
        |        FROM inventory_records
        |        WHERE (date IS NOT NULL AND date BETWEEN ? AND ?)
        |           OR (date IS NULL AND createdAt >= ? AND createdAt < ?)
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("inventory_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Both bounds go through the same converter used on insert, so BETWEEN compares text in
        // the form it was stored.
        val _tmp: String? = __inventoryConverters.localDateToText(start)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        _argIndex = 2
        val _tmp_1: String? = __inventoryConverters.localDateToText(end)
        if (_tmp_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp_1)
        }
        _argIndex = 3
        // The millisecond bounds fill placeholders 3 and 4, which apply only to the undated branch
        // of the WHERE clause.
        _stmt.bindLong(_argIndex, startMillis)
        _argIndex = 4
        _stmt.bindLong(_argIndex, endMillisExclusive)
        val _result: CountAndTotal
        // An aggregate query without GROUP BY returns one row even when nothing matches, so step
        // succeeds here and the error branch acts as a guard.
        if (_stmt.step()) {
          val _tmpRecordCount: Int
          _tmpRecordCount = _stmt.getLong(0).toInt()
          val _tmpAmountSum: Long
          _tmpAmountSum = _stmt.getLong(1)
          _result = CountAndTotal(_tmpRecordCount,_tmpAmountSum)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.velnerio.feature.inventory.`data`.CountAndTotal'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of every record's imagePath, in no set order; duplicate paths are kept.
   */
  public override suspend fun allImagePaths(): List<String> {
    val _sql: String = "SELECT imagePath FROM inventory_records"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf<String>()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result += _item
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stock list sorted by category, then name, then unit, emitted again whenever stock_items
   * changes. A single query gives the whole result, so no transaction is requested.
   */
  public override fun observeStock(): Flow<List<StockItemEntity>> {
    val _sql: String = "SELECT * FROM stock_items ORDER BY category, name, unit"
    return createFlow(__db, false, arrayOf("stock_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfNameKey: Int = getColumnIndexOrThrow(_stmt, "nameKey")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfLastInDate: Int = getColumnIndexOrThrow(_stmt, "lastInDate")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<StockItemEntity> = mutableListOf<StockItemEntity>()
        while (_stmt.step()) {
          val _item: StockItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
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
          val _tmpLastInDate: LocalDate?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfLastInDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfLastInDate)
          }
          _tmpLastInDate = __inventoryConverters.textToLocalDate(_tmp)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = StockItemEntity(_tmpId,_tmpCategory,_tmpNameKey,_tmpName,_tmpQuantity,_tmpUnit,_tmpLastInDate,_tmpUpdatedAt)
          _result += _item
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeStock with the same sort order.
   */
  public override suspend fun allStock(): List<StockItemEntity> {
    val _sql: String = "SELECT * FROM stock_items ORDER BY category, name, unit"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfNameKey: Int = getColumnIndexOrThrow(_stmt, "nameKey")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfLastInDate: Int = getColumnIndexOrThrow(_stmt, "lastInDate")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<StockItemEntity> = mutableListOf<StockItemEntity>()
        while (_stmt.step()) {
          val _item: StockItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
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
          val _tmpLastInDate: LocalDate?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfLastInDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfLastInDate)
          }
          _tmpLastInDate = __inventoryConverters.textToLocalDate(_tmp)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = StockItemEntity(_tmpId,_tmpCategory,_tmpNameKey,_tmpName,_tmpQuantity,_tmpUnit,_tmpLastInDate,_tmpUpdatedAt)
          _result += _item
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the stock row with this id, or null when none matches.
   */
  public override suspend fun stockById(id: Long): StockItemEntity? {
    val _sql: String = "SELECT * FROM stock_items WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfNameKey: Int = getColumnIndexOrThrow(_stmt, "nameKey")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfLastInDate: Int = getColumnIndexOrThrow(_stmt, "lastInDate")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: StockItemEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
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
          val _tmpLastInDate: LocalDate?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfLastInDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfLastInDate)
          }
          _tmpLastInDate = __inventoryConverters.textToLocalDate(_tmp)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = StockItemEntity(_tmpId,_tmpCategory,_tmpNameKey,_tmpName,_tmpQuantity,_tmpUnit,_tmpLastInDate,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the stock row for an exact category, nameKey and unit match. If several rows match, only
   * the first returned is used; with none, the result is null.
   */
  public override suspend fun stockByRow(
    category: String,
    key: String,
    unit: String,
  ): StockItemEntity? {
    val _sql: String = "SELECT * FROM stock_items WHERE category = ? AND nameKey = ? AND unit = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, category)
        _argIndex = 2
        _stmt.bindText(_argIndex, key)
        _argIndex = 3
        _stmt.bindText(_argIndex, unit)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfNameKey: Int = getColumnIndexOrThrow(_stmt, "nameKey")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfLastInDate: Int = getColumnIndexOrThrow(_stmt, "lastInDate")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: StockItemEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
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
          val _tmpLastInDate: LocalDate?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfLastInDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfLastInDate)
          }
          _tmpLastInDate = __inventoryConverters.textToLocalDate(_tmp)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = StockItemEntity(_tmpId,_tmpCategory,_tmpNameKey,_tmpName,_tmpQuantity,_tmpUnit,_tmpLastInDate,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds one ? per key, so two keys give nameKey IN (?,?) bound at positions 1 and 2; the SQL
   * text depends on the list size and is rebuilt on each call. An empty list gives IN (), which
   * SQLite treats as matching nothing, so the result is empty.
   */
  public override suspend fun stockRowsFor(keys: List<String>): List<StockItemEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM stock_items WHERE nameKey IN (")
    val _inputSize: Int = keys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders are filled in list order starting at 1, matching the order
        // appendPlaceholders wrote them.
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfNameKey: Int = getColumnIndexOrThrow(_stmt, "nameKey")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfLastInDate: Int = getColumnIndexOrThrow(_stmt, "lastInDate")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<StockItemEntity> = mutableListOf<StockItemEntity>()
        while (_stmt.step()) {
          val _item_1: StockItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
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
          val _tmpLastInDate: LocalDate?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfLastInDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfLastInDate)
          }
          _tmpLastInDate = __inventoryConverters.textToLocalDate(_tmp)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item_1 =
              StockItemEntity(_tmpId,_tmpCategory,_tmpNameKey,_tmpName,_tmpQuantity,_tmpUnit,_tmpLastInDate,_tmpUpdatedAt)
          _result += _item_1
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same pattern keyed by id. Ids with no row are skipped silently, so the result can be
   * shorter than the input, and it comes back in no set order.
   */
  public override suspend fun stockRowsByIds(ids: List<Long>): List<StockItemEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM stock_items WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfNameKey: Int = getColumnIndexOrThrow(_stmt, "nameKey")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfLastInDate: Int = getColumnIndexOrThrow(_stmt, "lastInDate")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<StockItemEntity> = mutableListOf<StockItemEntity>()
        while (_stmt.step()) {
          val _item_1: StockItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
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
          val _tmpLastInDate: LocalDate?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfLastInDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfLastInDate)
          }
          _tmpLastInDate = __inventoryConverters.textToLocalDate(_tmp)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item_1 =
              StockItemEntity(_tmpId,_tmpCategory,_tmpNameKey,_tmpName,_tmpQuantity,_tmpUnit,_tmpLastInDate,_tmpUpdatedAt)
          _result += _item_1
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all links of one record, including those whose rowId was cleared by detachLinks.
   */
  public override suspend fun linksOf(recordId: Long): List<StockLinkEntity> {
    val _sql: String = "SELECT * FROM stock_links WHERE recordId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, recordId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "rowId")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfNameKey: Int = getColumnIndexOrThrow(_stmt, "nameKey")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _result: MutableList<StockLinkEntity> = mutableListOf<StockLinkEntity>()
        while (_stmt.step()) {
          val _item: StockLinkEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRecordId: Long
          _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
          // A NULL rowId becomes a null Long, never 0.
          val _tmpRowId: Long?
          if (_stmt.isNull(_columnIndexOfRowId)) {
            _tmpRowId = null
          } else {
            _tmpRowId = _stmt.getLong(_columnIndexOfRowId)
          }
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpNameKey: String
          _tmpNameKey = _stmt.getText(_columnIndexOfNameKey)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          _item =
              StockLinkEntity(_tmpId,_tmpRecordId,_tmpRowId,_tmpCategory,_tmpNameKey,_tmpUnit,_tmpQuantity)
          _result += _item
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * For the stock rows in rowIds, lists the date and createdAt of each record linked to them,
   * leaving out links that belong to excludeId. The inner join drops links with no matching
   * record, and links with a NULL rowId never match the IN list.
   */
  public override suspend fun datedLinksFor(rowIds: List<Long>, excludeId: Long): List<LinkDateRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT l.rowId AS rowId, r.date AS date, r.createdAt AS createdAt FROM stock_links l INNER JOIN inventory_records r ON r.id = l.recordId WHERE l.rowId IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND l.recordId != ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in rowIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // excludeId takes the slot after the list. For rowIds [4, 9], the list fills positions 1
        // and 2 and excludeId is bound at index 3.
        _argIndex = 1 + _inputSize
        _stmt.bindLong(_argIndex, excludeId)
        val _result: MutableList<LinkDateRow> = mutableListOf<LinkDateRow>()
        while (_stmt.step()) {
          val _item_1: LinkDateRow
          val _tmpRowId: Long
          // Columns are read by position, 0 to 2, in the order of the SELECT aliases.
          _tmpRowId = _stmt.getLong(0)
          val _tmpDate: LocalDate?
          val _tmp: String?
          if (_stmt.isNull(1)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(1)
          }
          // The date may be NULL for an undated record, in which case createdAt is the only time
          // the caller gets.
          _tmpDate = __inventoryConverters.textToLocalDate(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(2)
          _item_1 = LinkDateRow(_tmpRowId,_tmpDate,_tmpCreatedAt)
          _result += _item_1
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every item of a record inside a transaction; nothing is returned, so an empty result
   * is not reported.
   */
  public override suspend fun deleteItemsOf(recordId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM inventory_items WHERE recordId = ?"
    // use closes the statement even if step throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, recordId)
      _stmt.step()
    }
  }

  /**
   * Deletes the record row by id; an id with no row changes nothing and raises no error.
   */
  public override suspend fun deleteRecord(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM inventory_records WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Returns the number of rows the delete changed, read on the same connection right after step: 0
   * when no row has the id.
   */
  public override suspend fun deleteStock(id: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM stock_items WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
      // Must come straight after step, because the count it reads describes the most recent
      // statement on this connection.
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Removes all links of a record; other records' links are left alone.
   */
  public override suspend fun deleteLinksOf(recordId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM stock_links WHERE recordId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, recordId)
      _stmt.step()
    }
  }

  /**
   * Clears rowId on every link that points at this stock row but keeps the links themselves, so
   * their category, name key, unit and quantity are still there afterwards.
   */
  public override suspend fun detachLinks(rowId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE stock_links SET rowId = NULL WHERE rowId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, rowId)
      _stmt.step()
    }
  }

  /**
   * Fills each list in _map with the items whose recordId is that list's key. An empty map returns
   * at once, so no query with an empty IN list runs.
   */
  private fun __fetchRelationshipInventoryItems(_connection: SQLiteConnection,
      _map: LongSparseArray<MutableList<InventoryItemEntity>>) {
    if (_map.isEmpty()) {
      return
    }
    // Above 999 keys, recursiveFetchLongSparseArray splits the map into smaller maps and calls
    // back into this method for each one. A single statement therefore never binds the whole key
    // set.
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
        __fetchRelationshipInventoryItems(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`recordId`,`position`,`name`,`quantity`,`unit` FROM `inventory_items` WHERE `recordId` IN (")
    val _inputSize: Int = _map.size()
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The statement is prepared before the try, and keys are bound in the map's key order at
    // positions 1 to size.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_index in 0 until _map.size()) {
      val _item: Long = _map.keyAt(_index)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "recordId")
      // If there is no recordId column, the lists are left as they are and the method returns;
      // finally still closes the statement.
      if (_itemKeyIndex == -1) {
        return
      }
      // Fixed indexes follow the explicit column list in the SELECT above, so no name lookup is
      // needed.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfRecordId: Int = 1
      val _columnIndexOfPosition: Int = 2
      val _columnIndexOfName: Int = 3
      val _columnIndexOfQuantity: Int = 4
      val _columnIndexOfUnit: Int = 5
      // The query has no ORDER BY, so items are appended in the order the database returns them,
      // not sorted by position.
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_itemKeyIndex)
        val _tmpRelation: MutableList<InventoryItemEntity>? = _map.get(_tmpKey)
        // A row whose recordId is not a key in this map is skipped.
        if (_tmpRelation != null) {
          val _item_1: InventoryItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRecordId: Long
          _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
          val _tmpPosition: Int
          // position is stored as a Long and narrowed back to the entity's Int.
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpQuantity: Double?
          if (_stmt.isNull(_columnIndexOfQuantity)) {
            _tmpQuantity = null
          } else {
            _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          }
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          _item_1 =
              InventoryItemEntity(_tmpId,_tmpRecordId,_tmpPosition,_tmpName,_tmpQuantity,_tmpUnit)
          // Items go straight into the caller's lists, so the map passed in is the result and
          // nothing is returned.
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list because the converters are created directly in this class rather than
     * supplied from the database builder.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
