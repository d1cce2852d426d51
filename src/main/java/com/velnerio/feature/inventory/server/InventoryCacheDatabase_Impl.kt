package com.velnerio.feature.inventory.server

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
class InventoryCacheDatabase_Impl : InventoryCacheDatabase() {
  private val _inventoryCacheDao: Lazy<InventoryCacheDao> = lazy {
    InventoryCacheDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "f1640a43eae32613091cb6bde62e6997", "994eb68db7eb392b6129d59e703d4eba") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cache_records` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` TEXT NOT NULL, `date` TEXT, `category` TEXT NOT NULL, `totalAmount` INTEGER, `memo` TEXT NOT NULL, `itemsText` TEXT, `linesJson` TEXT NOT NULL, `photoId` TEXT, `regionsJson` TEXT, `aiModel` TEXT, `edited` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `createdByName` TEXT, `version` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `state` TEXT NOT NULL, `failMessage` TEXT, `localImagePath` TEXT, `scanId` TEXT, `outboxGroup` TEXT, `outboxAt` INTEGER NOT NULL, `rawAiJson` TEXT)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_cache_records_serverId` ON `cache_records` (`serverId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cache_records_state` ON `cache_records` (`state`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cache_stock` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` TEXT NOT NULL, `category` TEXT NOT NULL, `nameKey` TEXT NOT NULL, `name` TEXT NOT NULL, `quantity` REAL NOT NULL, `unit` TEXT NOT NULL, `lastInDate` TEXT, `updatedAt` INTEGER NOT NULL, `version` INTEGER NOT NULL, `seq` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_cache_stock_serverId` ON `cache_stock` (`serverId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cache_meta` (`k` TEXT NOT NULL, `v` TEXT NOT NULL, PRIMARY KEY(`k`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f1640a43eae32613091cb6bde62e6997')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `cache_records`")
        connection.execSQL("DROP TABLE IF EXISTS `cache_stock`")
        connection.execSQL("DROP TABLE IF EXISTS `cache_meta`")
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

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsCacheRecords: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCacheRecords.put("localId", TableInfo.Column("localId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("serverId", TableInfo.Column("serverId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("date", TableInfo.Column("date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("totalAmount", TableInfo.Column("totalAmount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("memo", TableInfo.Column("memo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("itemsText", TableInfo.Column("itemsText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("linesJson", TableInfo.Column("linesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("photoId", TableInfo.Column("photoId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("regionsJson", TableInfo.Column("regionsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("aiModel", TableInfo.Column("aiModel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("edited", TableInfo.Column("edited", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("createdByName", TableInfo.Column("createdByName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("failMessage", TableInfo.Column("failMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("localImagePath", TableInfo.Column("localImagePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("scanId", TableInfo.Column("scanId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("outboxGroup", TableInfo.Column("outboxGroup", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("outboxAt", TableInfo.Column("outboxAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheRecords.put("rawAiJson", TableInfo.Column("rawAiJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCacheRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCacheRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCacheRecords.add(TableInfo.Index("index_cache_records_serverId", true, listOf("serverId"), listOf("ASC")))
        _indicesCacheRecords.add(TableInfo.Index("index_cache_records_state", false, listOf("state"), listOf("ASC")))
        val _infoCacheRecords: TableInfo = TableInfo("cache_records", _columnsCacheRecords, _foreignKeysCacheRecords, _indicesCacheRecords)
        val _existingCacheRecords: TableInfo = read(connection, "cache_records")
        if (!_infoCacheRecords.equals(_existingCacheRecords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cache_records(com.velnerio.feature.inventory.server.CachedRecord).
              | Expected:
              |${_infoCacheRecords}
              | Found:
              |${_existingCacheRecords}
              """.trimMargin())
        }
        val _columnsCacheStock: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCacheStock.put("localId", TableInfo.Column("localId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheStock.put("serverId", TableInfo.Column("serverId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheStock.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheStock.put("nameKey", TableInfo.Column("nameKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheStock.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheStock.put("quantity", TableInfo.Column("quantity", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheStock.put("unit", TableInfo.Column("unit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheStock.put("lastInDate", TableInfo.Column("lastInDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheStock.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheStock.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheStock.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCacheStock: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCacheStock: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCacheStock.add(TableInfo.Index("index_cache_stock_serverId", true, listOf("serverId"), listOf("ASC")))
        val _infoCacheStock: TableInfo = TableInfo("cache_stock", _columnsCacheStock, _foreignKeysCacheStock, _indicesCacheStock)
        val _existingCacheStock: TableInfo = read(connection, "cache_stock")
        if (!_infoCacheStock.equals(_existingCacheStock)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cache_stock(com.velnerio.feature.inventory.server.CachedStock).
              | Expected:
              |${_infoCacheStock}
              | Found:
              |${_existingCacheStock}
              """.trimMargin())
        }
        val _columnsCacheMeta: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCacheMeta.put("k", TableInfo.Column("k", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCacheMeta.put("v", TableInfo.Column("v", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCacheMeta: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCacheMeta: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCacheMeta: TableInfo = TableInfo("cache_meta", _columnsCacheMeta, _foreignKeysCacheMeta, _indicesCacheMeta)
        val _existingCacheMeta: TableInfo = read(connection, "cache_meta")
        if (!_infoCacheMeta.equals(_existingCacheMeta)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cache_meta(com.velnerio.feature.inventory.server.CacheMeta).
              | Expected:
              |${_infoCacheMeta}
              | Found:
              |${_existingCacheMeta}
              """.trimMargin())
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "cache_records", "cache_stock", "cache_meta")
  }

  public override fun clearAllTables() {
    super.performClear(false, "cache_records", "cache_stock", "cache_meta")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(InventoryCacheDao::class, InventoryCacheDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun dao(): InventoryCacheDao = _inventoryCacheDao.value
}
