/*
 * Stores and reads contract records in the `contracts` table of a Room database, mapping each
 * ContractEntity to eighteen columns in one fixed order. Writes go through two adapters built once
 * in init; each adapter's bind method puts entity fields at the parameter positions its SQL string
 * expects. Reads borrow a connection from performSuspending (run once) or createFlow (re-run
 * whenever `contracts` is reported changed). Each read prepares a statement, looks up column
 * indexes by name, steps through the rows to build results, and closes the statement in a finally
 * block. Changing a column means editing the SQL strings, both bind methods and every row-reading
 * block together.
 */
package com.velnerio.feature.contract.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ContractDao_Impl(
  __db: RoomDatabase,
) : ContractDao {
  /**
   * Database handle kept from the constructor; every method gets its connection through it, so
   * this must be set before any adapter or query runs.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call; its SQL and its bind positions must list
   * the columns in the same order.
   */
  private val __insertAdapterOfContractEntity: EntityInsertAdapter<ContractEntity>

  /**
   * Built once in init and reused by every update call; it binds the same eighteen values as the
   * insert adapter plus the key at position 19.
   */
  private val __updateAdapterOfContractEntity: EntityDeleteOrUpdateAdapter<ContractEntity>
  /**
   * Sets the database field and then builds both adapters. Both adapters are anonymous objects
   * whose createQuery strings and bind methods share one column order: id, name, phone,
   * join_routes, join_route_other, payment_methods, notes, amount, contract_date, image_path,
   * ai_provider, ai_model, raw_ai_json, edited, created_at, updated_at, needs_check,
   * payment_amounts.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfContractEntity = object : EntityInsertAdapter<ContractEntity>() {
      // nullif(?, 0) turns a bound id of 0 into NULL, so an entity with id 0 is inserted without
      // an explicit key, which lets SQLite choose one if id is an integer primary key; an id of 7
      // is inserted as 7. OR ABORT makes a constraint conflict, such as an id that already exists,
      // abort the statement and throw instead of replacing the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `contracts` (`id`,`name`,`phone`,`join_routes`,`join_route_other`,`payment_methods`,`notes`,`amount`,`contract_date`,`image_path`,`ai_provider`,`ai_model`,`raw_ai_json`,`edited`,`created_at`,`updated_at`,`needs_check`,`payment_amounts`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and follow the column list in the INSERT string, so position
      // 5 is join_route_other and position 18 is payment_amounts; reordering either side without
      // the other writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ContractEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.phone)
        statement.bindText(4, entity.joinRoutes)
        // Nullable fields are copied to a local so the null check and the bind use one read; a
        // null value is written as SQL NULL rather than as text.
        val _tmpJoinRouteOther: String? = entity.joinRouteOther
        if (_tmpJoinRouteOther == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpJoinRouteOther)
        }
        statement.bindText(6, entity.paymentMethods)
        statement.bindText(7, entity.notes)
        // amount is a nullable Long: null becomes SQL NULL, anything else is bound as an integer,
        // so 0 and "no amount" stay distinct.
        val _tmpAmount: Long? = entity.amount
        if (_tmpAmount == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpAmount)
        }
        val _tmpContractDate: String? = entity.contractDate
        if (_tmpContractDate == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpContractDate)
        }
        val _tmpImagePath: String? = entity.imagePath
        if (_tmpImagePath == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpImagePath)
        }
        val _tmpAiProvider: String? = entity.aiProvider
        if (_tmpAiProvider == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpAiProvider)
        }
        val _tmpAiModel: String? = entity.aiModel
        if (_tmpAiModel == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpAiModel)
        }
        val _tmpRawAiJson: String? = entity.rawAiJson
        if (_tmpRawAiJson == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpRawAiJson)
        }
        // The Boolean is stored as an integer, true as 1 and false as 0; the readers below turn
        // any nonzero value back into true.
        val _tmp: Int = if (entity.edited) 1 else 0
        statement.bindLong(14, _tmp.toLong())
        statement.bindLong(15, entity.createdAt)
        statement.bindLong(16, entity.updatedAt)
        // needsCheck and paymentAmounts are non-null Strings and are bound as text with no null
        // branch.
        statement.bindText(17, entity.needsCheck)
        statement.bindText(18, entity.paymentAmounts)
      }
    }
    this.__updateAdapterOfContractEntity = object : EntityDeleteOrUpdateAdapter<ContractEntity>() {
      // Every column is rewritten, including id, and the row is chosen by the old key in WHERE.
      // Because position 1 and position 19 both bind entity.id, the key itself never changes. An
      // entity whose id matches no row updates nothing and raises no error. OR ABORT makes a
      // constraint failure throw and undo this statement.
      protected override fun createQuery(): String = "UPDATE OR ABORT `contracts` SET `id` = ?,`name` = ?,`phone` = ?,`join_routes` = ?,`join_route_other` = ?,`payment_methods` = ?,`notes` = ?,`amount` = ?,`contract_date` = ?,`image_path` = ?,`ai_provider` = ?,`ai_model` = ?,`raw_ai_json` = ?,`edited` = ?,`created_at` = ?,`updated_at` = ?,`needs_check` = ?,`payment_amounts` = ? WHERE `id` = ?"

      // Binds positions 1 to 18 exactly as the insert adapter does, so any change to one bind
      // method has to be mirrored in the other.
      protected override fun bind(statement: SQLiteStatement, entity: ContractEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.phone)
        statement.bindText(4, entity.joinRoutes)
        val _tmpJoinRouteOther: String? = entity.joinRouteOther
        if (_tmpJoinRouteOther == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpJoinRouteOther)
        }
        statement.bindText(6, entity.paymentMethods)
        statement.bindText(7, entity.notes)
        val _tmpAmount: Long? = entity.amount
        if (_tmpAmount == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpAmount)
        }
        val _tmpContractDate: String? = entity.contractDate
        if (_tmpContractDate == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpContractDate)
        }
        val _tmpImagePath: String? = entity.imagePath
        if (_tmpImagePath == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpImagePath)
        }
        val _tmpAiProvider: String? = entity.aiProvider
        if (_tmpAiProvider == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpAiProvider)
        }
        val _tmpAiModel: String? = entity.aiModel
        if (_tmpAiModel == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpAiModel)
        }
        val _tmpRawAiJson: String? = entity.rawAiJson
        if (_tmpRawAiJson == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpRawAiJson)
        }
        val _tmp: Int = if (entity.edited) 1 else 0
        statement.bindLong(14, _tmp.toLong())
        statement.bindLong(15, entity.createdAt)
        statement.bindLong(16, entity.updatedAt)
        statement.bindText(17, entity.needsCheck)
        statement.bindText(18, entity.paymentAmounts)
        // Position 19 fills the WHERE `id` = ? placeholder; it repeats entity.id from position 1,
        // so this row is matched by the key it already holds.
        statement.bindLong(19, entity.id)
      }
    }
  }

  /**
   * performSuspending with isReadOnly false and inTransaction true runs the insert on a writable
   * connection inside a transaction. insertAndReturnId returns the new row id, which is the key
   * SQLite chose when the entity's id was 0.
   */
  public override suspend fun insert(entity: ContractEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfContractEntity.insertAndReturnId(_connection, entity)
  }

  /**
   * Runs the update in a write transaction like insert. handle reports how many rows changed, but
   * that count is discarded, so callers cannot tell whether a row matched.
   */
  public override suspend fun update(entity: ContractEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfContractEntity.handle(_connection, entity)
  }

  /**
   * Returns a Flow that re-runs the query whenever Room reports a change to `contracts`, emitting
   * a fresh list each time. Ordering: COALESCE maps a NULL contract_date to the empty string,
   * which sorts after every non-empty text under DESC. For example, dates "b", NULL, "a" come out
   * as "b", "a", NULL. contract_date is compared as text, so it sorts in string order. Ties on the
   * date are ordered by created_at, largest first.
   */
  public override fun observeAll(): Flow<List<ContractEntity>> {
    val _sql: String = "SELECT * FROM contracts ORDER BY COALESCE(contract_date, '') DESC, created_at DESC"
    // The table list names `contracts` as the only table watched; a query here that joined another
    // table would need that table added, or changes to it would not trigger a new emission.
    return createFlow(__db, false, arrayOf("contracts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SELECT * gives columns in schema order, so each index is found by name rather than
        // assumed. getColumnIndexOrThrow throws if a name is missing from the result, which
        // surfaces a schema mismatch on the first read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfJoinRoutes: Int = getColumnIndexOrThrow(_stmt, "join_routes")
        val _columnIndexOfJoinRouteOther: Int = getColumnIndexOrThrow(_stmt, "join_route_other")
        val _columnIndexOfPaymentMethods: Int = getColumnIndexOrThrow(_stmt, "payment_methods")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfContractDate: Int = getColumnIndexOrThrow(_stmt, "contract_date")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "image_path")
        val _columnIndexOfAiProvider: Int = getColumnIndexOrThrow(_stmt, "ai_provider")
        val _columnIndexOfAiModel: Int = getColumnIndexOrThrow(_stmt, "ai_model")
        val _columnIndexOfRawAiJson: Int = getColumnIndexOrThrow(_stmt, "raw_ai_json")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfNeedsCheck: Int = getColumnIndexOrThrow(_stmt, "needs_check")
        val _columnIndexOfPaymentAmounts: Int = getColumnIndexOrThrow(_stmt, "payment_amounts")
        // Starts empty, so an empty table yields an empty list, not null.
        val _result: MutableList<ContractEntity> = mutableListOf()
        // step advances one row per call and returns false after the last row, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: ContractEntity
          val _tmpId: Long
          // id, name, phone, join_routes, payment_methods, notes, created_at, updated_at,
          // needs_check and payment_amounts are read with no isNull check, matching their non-null
          // entity types.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpJoinRoutes: String
          _tmpJoinRoutes = _stmt.getText(_columnIndexOfJoinRoutes)
          // Each nullable column is tested with isNull first, so a stored NULL becomes a Kotlin
          // null instead of being read as text or as 0.
          val _tmpJoinRouteOther: String?
          if (_stmt.isNull(_columnIndexOfJoinRouteOther)) {
            _tmpJoinRouteOther = null
          } else {
            _tmpJoinRouteOther = _stmt.getText(_columnIndexOfJoinRouteOther)
          }
          val _tmpPaymentMethods: String
          _tmpPaymentMethods = _stmt.getText(_columnIndexOfPaymentMethods)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpAmount: Long?
          if (_stmt.isNull(_columnIndexOfAmount)) {
            _tmpAmount = null
          } else {
            _tmpAmount = _stmt.getLong(_columnIndexOfAmount)
          }
          val _tmpContractDate: String?
          if (_stmt.isNull(_columnIndexOfContractDate)) {
            _tmpContractDate = null
          } else {
            _tmpContractDate = _stmt.getText(_columnIndexOfContractDate)
          }
          val _tmpImagePath: String?
          if (_stmt.isNull(_columnIndexOfImagePath)) {
            _tmpImagePath = null
          } else {
            _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          }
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
          val _tmp: Int
          // edited comes back as an integer; any nonzero value maps to true, so 1 and 2 both give
          // true and only 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNeedsCheck: String
          _tmpNeedsCheck = _stmt.getText(_columnIndexOfNeedsCheck)
          val _tmpPaymentAmounts: String
          _tmpPaymentAmounts = _stmt.getText(_columnIndexOfPaymentAmounts)
          // Arguments are positional and must follow ContractEntity's constructor order; this
          // matches the column order used in the bind methods.
          _item = ContractEntity(_tmpId,_tmpName,_tmpPhone,_tmpJoinRoutes,_tmpJoinRouteOther,_tmpPaymentMethods,_tmpNotes,_tmpAmount,_tmpContractDate,_tmpImagePath,_tmpAiProvider,_tmpAiModel,_tmpRawAiJson,_tmpEdited,_tmpCreatedAt,_tmpUpdatedAt,_tmpNeedsCheck,_tmpPaymentAmounts)
          _result.add(_item)
        }
        _result
      } finally {
        // Closes the statement on success and when a read throws, so a missing column or a bad
        // value does not leave the prepared statement open.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of observeAll with the same SQL and row mapping. performSuspending with
   * isReadOnly true and inTransaction false runs it once on a read connection and returns the
   * list, with no later updates.
   */
  public override suspend fun getAll(): List<ContractEntity> {
    val _sql: String = "SELECT * FROM contracts ORDER BY COALESCE(contract_date, '') DESC, created_at DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfJoinRoutes: Int = getColumnIndexOrThrow(_stmt, "join_routes")
        val _columnIndexOfJoinRouteOther: Int = getColumnIndexOrThrow(_stmt, "join_route_other")
        val _columnIndexOfPaymentMethods: Int = getColumnIndexOrThrow(_stmt, "payment_methods")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfContractDate: Int = getColumnIndexOrThrow(_stmt, "contract_date")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "image_path")
        val _columnIndexOfAiProvider: Int = getColumnIndexOrThrow(_stmt, "ai_provider")
        val _columnIndexOfAiModel: Int = getColumnIndexOrThrow(_stmt, "ai_model")
        val _columnIndexOfRawAiJson: Int = getColumnIndexOrThrow(_stmt, "raw_ai_json")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfNeedsCheck: Int = getColumnIndexOrThrow(_stmt, "needs_check")
        val _columnIndexOfPaymentAmounts: Int = getColumnIndexOrThrow(_stmt, "payment_amounts")
        val _result: MutableList<ContractEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContractEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpJoinRoutes: String
          _tmpJoinRoutes = _stmt.getText(_columnIndexOfJoinRoutes)
          val _tmpJoinRouteOther: String?
          if (_stmt.isNull(_columnIndexOfJoinRouteOther)) {
            _tmpJoinRouteOther = null
          } else {
            _tmpJoinRouteOther = _stmt.getText(_columnIndexOfJoinRouteOther)
          }
          val _tmpPaymentMethods: String
          _tmpPaymentMethods = _stmt.getText(_columnIndexOfPaymentMethods)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpAmount: Long?
          if (_stmt.isNull(_columnIndexOfAmount)) {
            _tmpAmount = null
          } else {
            _tmpAmount = _stmt.getLong(_columnIndexOfAmount)
          }
          val _tmpContractDate: String?
          if (_stmt.isNull(_columnIndexOfContractDate)) {
            _tmpContractDate = null
          } else {
            _tmpContractDate = _stmt.getText(_columnIndexOfContractDate)
          }
          val _tmpImagePath: String?
          if (_stmt.isNull(_columnIndexOfImagePath)) {
            _tmpImagePath = null
          } else {
            _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          }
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNeedsCheck: String
          _tmpNeedsCheck = _stmt.getText(_columnIndexOfNeedsCheck)
          val _tmpPaymentAmounts: String
          _tmpPaymentAmounts = _stmt.getText(_columnIndexOfPaymentAmounts)
          _item = ContractEntity(_tmpId,_tmpName,_tmpPhone,_tmpJoinRoutes,_tmpJoinRouteOther,_tmpPaymentMethods,_tmpNotes,_tmpAmount,_tmpContractDate,_tmpImagePath,_tmpAiProvider,_tmpAiModel,_tmpRawAiJson,_tmpEdited,_tmpCreatedAt,_tmpUpdatedAt,_tmpNeedsCheck,_tmpPaymentAmounts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the matching contract, or null while no row has this id. Because it watches the whole
   * `contracts` table, it also re-queries after changes to other rows, and emits null after this
   * row is deleted.
   */
  public override fun observeById(id: Long): Flow<ContractEntity?> {
    val _sql: String = "SELECT * FROM contracts WHERE id = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("contracts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The single ? placeholder is at index 1; the id is bound before any step so the WHERE
        // clause filters on it.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfJoinRoutes: Int = getColumnIndexOrThrow(_stmt, "join_routes")
        val _columnIndexOfJoinRouteOther: Int = getColumnIndexOrThrow(_stmt, "join_route_other")
        val _columnIndexOfPaymentMethods: Int = getColumnIndexOrThrow(_stmt, "payment_methods")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfContractDate: Int = getColumnIndexOrThrow(_stmt, "contract_date")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "image_path")
        val _columnIndexOfAiProvider: Int = getColumnIndexOrThrow(_stmt, "ai_provider")
        val _columnIndexOfAiModel: Int = getColumnIndexOrThrow(_stmt, "ai_model")
        val _columnIndexOfRawAiJson: Int = getColumnIndexOrThrow(_stmt, "raw_ai_json")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfNeedsCheck: Int = getColumnIndexOrThrow(_stmt, "needs_check")
        val _columnIndexOfPaymentAmounts: Int = getColumnIndexOrThrow(_stmt, "payment_amounts")
        val _result: ContractEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpJoinRoutes: String
          _tmpJoinRoutes = _stmt.getText(_columnIndexOfJoinRoutes)
          val _tmpJoinRouteOther: String?
          if (_stmt.isNull(_columnIndexOfJoinRouteOther)) {
            _tmpJoinRouteOther = null
          } else {
            _tmpJoinRouteOther = _stmt.getText(_columnIndexOfJoinRouteOther)
          }
          val _tmpPaymentMethods: String
          _tmpPaymentMethods = _stmt.getText(_columnIndexOfPaymentMethods)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpAmount: Long?
          if (_stmt.isNull(_columnIndexOfAmount)) {
            _tmpAmount = null
          } else {
            _tmpAmount = _stmt.getLong(_columnIndexOfAmount)
          }
          val _tmpContractDate: String?
          if (_stmt.isNull(_columnIndexOfContractDate)) {
            _tmpContractDate = null
          } else {
            _tmpContractDate = _stmt.getText(_columnIndexOfContractDate)
          }
          val _tmpImagePath: String?
          if (_stmt.isNull(_columnIndexOfImagePath)) {
            _tmpImagePath = null
          } else {
            _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          }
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNeedsCheck: String
          _tmpNeedsCheck = _stmt.getText(_columnIndexOfNeedsCheck)
          val _tmpPaymentAmounts: String
          _tmpPaymentAmounts = _stmt.getText(_columnIndexOfPaymentAmounts)
          _result = ContractEntity(_tmpId,_tmpName,_tmpPhone,_tmpJoinRoutes,_tmpJoinRouteOther,_tmpPaymentMethods,_tmpNotes,_tmpAmount,_tmpContractDate,_tmpImagePath,_tmpAiProvider,_tmpAiModel,_tmpRawAiJson,_tmpEdited,_tmpCreatedAt,_tmpUpdatedAt,_tmpNeedsCheck,_tmpPaymentAmounts)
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
   * Single-read form of observeById with the same SQL, binding and null-on-missing result, run
   * once on a read connection.
   */
  public override suspend fun getById(id: Long): ContractEntity? {
    val _sql: String = "SELECT * FROM contracts WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfJoinRoutes: Int = getColumnIndexOrThrow(_stmt, "join_routes")
        val _columnIndexOfJoinRouteOther: Int = getColumnIndexOrThrow(_stmt, "join_route_other")
        val _columnIndexOfPaymentMethods: Int = getColumnIndexOrThrow(_stmt, "payment_methods")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfContractDate: Int = getColumnIndexOrThrow(_stmt, "contract_date")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "image_path")
        val _columnIndexOfAiProvider: Int = getColumnIndexOrThrow(_stmt, "ai_provider")
        val _columnIndexOfAiModel: Int = getColumnIndexOrThrow(_stmt, "ai_model")
        val _columnIndexOfRawAiJson: Int = getColumnIndexOrThrow(_stmt, "raw_ai_json")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfNeedsCheck: Int = getColumnIndexOrThrow(_stmt, "needs_check")
        val _columnIndexOfPaymentAmounts: Int = getColumnIndexOrThrow(_stmt, "payment_amounts")
        val _result: ContractEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpJoinRoutes: String
          _tmpJoinRoutes = _stmt.getText(_columnIndexOfJoinRoutes)
          val _tmpJoinRouteOther: String?
          if (_stmt.isNull(_columnIndexOfJoinRouteOther)) {
            _tmpJoinRouteOther = null
          } else {
            _tmpJoinRouteOther = _stmt.getText(_columnIndexOfJoinRouteOther)
          }
          val _tmpPaymentMethods: String
          _tmpPaymentMethods = _stmt.getText(_columnIndexOfPaymentMethods)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpAmount: Long?
          if (_stmt.isNull(_columnIndexOfAmount)) {
            _tmpAmount = null
          } else {
            _tmpAmount = _stmt.getLong(_columnIndexOfAmount)
          }
          val _tmpContractDate: String?
          if (_stmt.isNull(_columnIndexOfContractDate)) {
            _tmpContractDate = null
          } else {
            _tmpContractDate = _stmt.getText(_columnIndexOfContractDate)
          }
          val _tmpImagePath: String?
          if (_stmt.isNull(_columnIndexOfImagePath)) {
            _tmpImagePath = null
          } else {
            _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          }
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNeedsCheck: String
          _tmpNeedsCheck = _stmt.getText(_columnIndexOfNeedsCheck)
          val _tmpPaymentAmounts: String
          _tmpPaymentAmounts = _stmt.getText(_columnIndexOfPaymentAmounts)
          _result = ContractEntity(_tmpId,_tmpName,_tmpPhone,_tmpJoinRoutes,_tmpJoinRouteOther,_tmpPaymentMethods,_tmpNotes,_tmpAmount,_tmpContractDate,_tmpImagePath,_tmpAiProvider,_tmpAiModel,_tmpRawAiJson,_tmpEdited,_tmpCreatedAt,_tmpUpdatedAt,_tmpNeedsCheck,_tmpPaymentAmounts)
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
   * Returns every non-null image_path, one entry per row in no stated order. Duplicate paths
   * shared by several rows appear once for each row. Column index 0 is used directly because the
   * query selects only that column, and the IS NOT NULL filter means getText never meets a NULL
   * here.
   */
  public override suspend fun allImagePaths(): List<String> {
    val _sql: String = "SELECT image_path FROM contracts WHERE image_path IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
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
   * Like allImagePaths but pairs each path with its row id. The indexes are fixed by the SELECT
   * list, 0 for id and 1 for image_path. Rows without an image are left out by the WHERE clause.
   */
  public override suspend fun allImageRefs(): List<ContractImageRef> {
    val _sql: String = "SELECT id, image_path FROM contracts WHERE image_path IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<ContractImageRef> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContractImageRef
          val _tmpId: Long
          _tmpId = _stmt.getLong(0)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(1)
          _item = ContractImageRef(_tmpId,_tmpImagePath)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes inside a write transaction. A single step runs the DELETE. An id that matches no row
   * removes nothing and raises no error, and the number of deleted rows is not returned.
   */
  public override suspend fun deleteById(id: Long) {
    val _sql: String = "DELETE FROM contracts WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports no type converters: every column here maps straight to a Long, Int-encoded Boolean or
   * String, so no conversion classes are needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
