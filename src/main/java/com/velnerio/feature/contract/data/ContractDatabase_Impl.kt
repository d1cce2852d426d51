package com.velnerio.feature.contract.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ContractDatabase_Impl : ContractDatabase() {
  private val _contractDao: Lazy<ContractDao> = lazy {
    ContractDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "4d8ff7802f8d923c40632d6e548d983b", "a31268fa3e59447ef5766e4b0959ab2b") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contracts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `phone` TEXT NOT NULL, `join_routes` TEXT NOT NULL, `join_route_other` TEXT, `payment_methods` TEXT NOT NULL, `notes` TEXT NOT NULL, `amount` INTEGER, `contract_date` TEXT, `image_path` TEXT, `ai_provider` TEXT, `ai_model` TEXT, `raw_ai_json` TEXT, `edited` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `needs_check` TEXT NOT NULL DEFAULT '', `payment_amounts` TEXT NOT NULL DEFAULT '')")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_contracts_phone` ON `contracts` (`phone`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_contracts_contract_date` ON `contracts` (`contract_date`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4d8ff7802f8d923c40632d6e548d983b')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `contracts`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsContracts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsContracts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("join_routes", TableInfo.Column("join_routes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("join_route_other", TableInfo.Column("join_route_other", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("payment_methods", TableInfo.Column("payment_methods", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("amount", TableInfo.Column("amount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("contract_date", TableInfo.Column("contract_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("image_path", TableInfo.Column("image_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("ai_provider", TableInfo.Column("ai_provider", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("ai_model", TableInfo.Column("ai_model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("raw_ai_json", TableInfo.Column("raw_ai_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("edited", TableInfo.Column("edited", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("needs_check", TableInfo.Column("needs_check", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsContracts.put("payment_amounts", TableInfo.Column("payment_amounts", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContracts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContracts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesContracts.add(TableInfo.Index("index_contracts_phone", false, listOf("phone"), listOf("ASC")))
        _indicesContracts.add(TableInfo.Index("index_contracts_contract_date", false, listOf("contract_date"), listOf("ASC")))
        val _infoContracts: TableInfo = TableInfo("contracts", _columnsContracts, _foreignKeysContracts, _indicesContracts)
        val _existingContracts: TableInfo = read(connection, "contracts")
        if (!_infoContracts.equals(_existingContracts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |contracts(com.velnerio.feature.contract.data.ContractEntity).
              | Expected:
              |""".trimMargin() + _infoContracts + """
              |
              | Found:
              |""".trimMargin() + _existingContracts)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "contracts")
  }

  public override fun clearAllTables() {
    super.performClear(false, "contracts")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ContractDao::class, ContractDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    _autoMigrations.add(ContractDatabase_AutoMigration_1_2_Impl())
    _autoMigrations.add(ContractDatabase_AutoMigration_2_3_Impl())
    return _autoMigrations
  }

  public override fun contractDao(): ContractDao = _contractDao.value
}
