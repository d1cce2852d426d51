/*
 * Gives Room the inventory database's schema and its open hooks. On a fresh file the open delegate
 * creates four tables with their indexes and foreign keys. On every open it enables foreign-key
 * enforcement and starts change tracking. On validation it builds an expected TableInfo for each
 * table and compares it with what the connection reports, stopping at the first mismatch. The same
 * four table names appear in the create, drop, tracking and clear lists, so a new table must be
 * added to each of them. The single DAO is built lazily and shares this database instance.
 */
package com.velnerio.feature.inventory.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class InventoryDatabase_Impl : InventoryDatabase() {
  /**
   * Built on the first inventoryDao() call and reused after that. Kotlin's default lazy mode is
   * synchronized, so two threads racing on the first call still share one InventoryDao_Impl.
   */
  private val _inventoryDao: Lazy<InventoryDao> = lazy {
    InventoryDao_Impl(this)
  }

  /**
   * Room calls this while opening the file. The returned object decides how an empty database is
   * filled and how an existing one is checked against the shape the code expects.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 4 is the schema version. The second argument must equal the identity_hash that
    // createAllTables writes into room_master_table, because Room compares the stored row with
    // this value on later opens to detect a changed schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4, "6127cf34c0d34a5f00a3632bc69661f8", "5e2107c1e88e785ddd51f677e20264fe") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The DEFAULT 'OTHER' on category must stay identical to the "'OTHER'" default given in
        // onValidateSchema, quotes included, or validation of an existing file fails.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `inventory_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` TEXT, `totalAmount` INTEGER, `memo` TEXT NOT NULL, `imagePath` TEXT NOT NULL, `dateRegion` TEXT, `amountRegion` TEXT, `itemsRegion` TEXT, `aiProvider` TEXT, `aiModel` TEXT, `rawAiJson` TEXT, `edited` INTEGER NOT NULL, `needsReview` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `itemsText` TEXT, `category` TEXT NOT NULL DEFAULT 'OTHER')")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_inventory_records_date` ON `inventory_records` (`date`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_inventory_records_createdAt` ON `inventory_records` (`createdAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `inventory_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `recordId` INTEGER NOT NULL, `position` INTEGER NOT NULL, `name` TEXT NOT NULL, `quantity` REAL, `unit` TEXT NOT NULL, FOREIGN KEY(`recordId`) REFERENCES `inventory_records`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_inventory_items_recordId` ON `inventory_items` (`recordId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_inventory_items_name` ON `inventory_items` (`name`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `stock_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `category` TEXT NOT NULL, `nameKey` TEXT NOT NULL, `name` TEXT NOT NULL, `quantity` REAL NOT NULL, `unit` TEXT NOT NULL, `lastInDate` TEXT, `updatedAt` INTEGER NOT NULL)")
        // Makes the triple (category, nameKey, unit) unique. A plain INSERT of a second stock row
        // with the same three values fails with a constraint error, while the same nameKey under a
        // different unit is a separate row.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_stock_items_category_nameKey_unit` ON `stock_items` (`category`, `nameKey`, `unit`)")
        // Deleting a record also deletes its links. Deleting a stock item only sets rowId to null,
        // so the link keeps its own category, nameKey, unit and quantity copies after its stock
        // row is gone.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `stock_links` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `recordId` INTEGER NOT NULL, `rowId` INTEGER, `category` TEXT NOT NULL, `nameKey` TEXT NOT NULL, `unit` TEXT NOT NULL, `quantity` REAL NOT NULL, FOREIGN KEY(`recordId`) REFERENCES `inventory_records`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`rowId`) REFERENCES `stock_items`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_stock_links_recordId` ON `stock_links` (`recordId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_stock_links_rowId` ON `stock_links` (`rowId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE overwrites any earlier hash row, so rerunning creation after a drop
        // does not leave two hash entries.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6127cf34c0d34a5f00a3632bc69661f8')")
      }

      // Drops only the four entity tables. room_master_table is kept, and its hash row is replaced
      // the next time createAllTables runs.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `inventory_records`")
        connection.execSQL("DROP TABLE IF EXISTS `inventory_items`")
        connection.execSQL("DROP TABLE IF EXISTS `stock_items`")
        connection.execSQL("DROP TABLE IF EXISTS `stock_links`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Prepares this connection for change tracking, so that observers of the four tables named
        // in createInvalidationTracker are notified when those tables change.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text-search sync triggers before any migration step runs. This schema
        // declares no shadow tables in createInvalidationTracker.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in order: records, items, stock items, links. The first table whose
      // expected and found TableInfo differ produces a failed result naming its entity class and
      // printing both descriptions, and later tables are not checked.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsInventoryRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, type, notNull, primary-key position and default value. A
        // position of 1 marks id as the only key column, while 0 leaves a column out of the key.
        _columnsInventoryRecords.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryRecords.put("date", TableInfo.Column("date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryRecords.put("totalAmount", TableInfo.Column("totalAmount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryRecords.put("memo", TableInfo.Column("memo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryRecords.put("imagePath", TableInfo.Column("imagePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryRecords.put("dateRegion", TableInfo.Column("dateRegion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryRecords.put("amountRegion", TableInfo.Column("amountRegion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryRecords.put("itemsRegion", TableInfo.Column("itemsRegion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryRecords.put("aiProvider", TableInfo.Column("aiProvider", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryRecords.put("aiModel", TableInfo.Column("aiModel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryRecords.put("rawAiJson", TableInfo.Column("rawAiJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryRecords.put("edited", TableInfo.Column("edited", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryRecords.put("needsReview", TableInfo.Column("needsReview", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryRecords.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryRecords.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryRecords.put("itemsText", TableInfo.Column("itemsText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is compared as SQL text, so "'OTHER'" with its inner quotes has to match the
        // CREATE TABLE statement exactly.
        _columnsInventoryRecords.put("category", TableInfo.Column("category", "TEXT", true, 0, "'OTHER'", TableInfo.CREATED_FROM_ENTITY))
        // Left empty because inventory_records references no other table; it is only referenced by
        // other tables.
        val _foreignKeysInventoryRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesInventoryRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders. Both record indexes are
        // non-unique, so many records may share a date or createdAt value.
        _indicesInventoryRecords.add(TableInfo.Index("index_inventory_records_date", false, listOf("date"), listOf("ASC")))
        _indicesInventoryRecords.add(TableInfo.Index("index_inventory_records_createdAt", false, listOf("createdAt"), listOf("ASC")))
        val _infoInventoryRecords: TableInfo = TableInfo("inventory_records", _columnsInventoryRecords, _foreignKeysInventoryRecords, _indicesInventoryRecords)
        // Reads the table's actual columns, foreign keys and indexes from the open connection.
        // This comparison is why any change to an entity class needs a matching change in this
        // expected description.
        val _existingInventoryRecords: TableInfo = read(connection, "inventory_records")
        if (!_infoInventoryRecords.equals(_existingInventoryRecords)) {
          // Returning false makes Room reject the open. The message places the Expected
          // description before the Found one, so the differing field can be spotted by comparing
          // the two.
          return RoomOpenDelegate.ValidationResult(false, """
              |inventory_records(com.velnerio.feature.inventory.data.InventoryRecordEntity).
              | Expected:
              |""".trimMargin() + _infoInventoryRecords + """
              |
              | Found:
              |""".trimMargin() + _existingInventoryRecords)
        }
        val _columnsInventoryItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsInventoryItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryItems.put("recordId", TableInfo.Column("recordId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryItems.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryItems.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryItems.put("quantity", TableInfo.Column("quantity", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInventoryItems.put("unit", TableInfo.Column("unit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInventoryItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments are the parent table, onDelete, onUpdate, child columns and parent
        // columns. Here onDelete is CASCADE and onUpdate is NO ACTION, matching the CREATE TABLE
        // text.
        _foreignKeysInventoryItems.add(TableInfo.ForeignKey("inventory_records", "CASCADE", "NO ACTION", listOf("recordId"), listOf("id")))
        val _indicesInventoryItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesInventoryItems.add(TableInfo.Index("index_inventory_items_recordId", false, listOf("recordId"), listOf("ASC")))
        _indicesInventoryItems.add(TableInfo.Index("index_inventory_items_name", false, listOf("name"), listOf("ASC")))
        val _infoInventoryItems: TableInfo = TableInfo("inventory_items", _columnsInventoryItems, _foreignKeysInventoryItems, _indicesInventoryItems)
        val _existingInventoryItems: TableInfo = read(connection, "inventory_items")
        if (!_infoInventoryItems.equals(_existingInventoryItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |inventory_items(com.velnerio.feature.inventory.data.InventoryItemEntity).
              | Expected:
              |""".trimMargin() + _infoInventoryItems + """
              |
              | Found:
              |""".trimMargin() + _existingInventoryItems)
        }
        val _columnsStockItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStockItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockItems.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockItems.put("nameKey", TableInfo.Column("nameKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockItems.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Unlike inventory_items.quantity, this column is NOT NULL, so every stock row carries a
        // number.
        _columnsStockItems.put("quantity", TableInfo.Column("quantity", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockItems.put("unit", TableInfo.Column("unit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockItems.put("lastInDate", TableInfo.Column("lastInDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockItems.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStockItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStockItems: MutableSet<TableInfo.Index> = mutableSetOf()
        // The true flag marks the index as unique. A file where this index exists but is not
        // unique, or lists its columns in another order, fails validation.
        _indicesStockItems.add(TableInfo.Index("index_stock_items_category_nameKey_unit", true, listOf("category", "nameKey", "unit"), listOf("ASC", "ASC", "ASC")))
        val _infoStockItems: TableInfo = TableInfo("stock_items", _columnsStockItems, _foreignKeysStockItems, _indicesStockItems)
        val _existingStockItems: TableInfo = read(connection, "stock_items")
        if (!_infoStockItems.equals(_existingStockItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |stock_items(com.velnerio.feature.inventory.data.StockItemEntity).
              | Expected:
              |""".trimMargin() + _infoStockItems + """
              |
              | Found:
              |""".trimMargin() + _existingStockItems)
        }
        val _columnsStockLinks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStockLinks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockLinks.put("recordId", TableInfo.Column("recordId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // rowId must be nullable here, because the SET NULL rule on stock_items writes null into
        // it when the referenced stock row is deleted.
        _columnsStockLinks.put("rowId", TableInfo.Column("rowId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockLinks.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockLinks.put("nameKey", TableInfo.Column("nameKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockLinks.put("unit", TableInfo.Column("unit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockLinks.put("quantity", TableInfo.Column("quantity", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStockLinks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysStockLinks.add(TableInfo.ForeignKey("inventory_records", "CASCADE", "NO ACTION", listOf("recordId"), listOf("id")))
        // SET NULL on delete: removing a stock item keeps the link row and only clears rowId.
        _foreignKeysStockLinks.add(TableInfo.ForeignKey("stock_items", "SET NULL", "NO ACTION", listOf("rowId"), listOf("id")))
        val _indicesStockLinks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesStockLinks.add(TableInfo.Index("index_stock_links_recordId", false, listOf("recordId"), listOf("ASC")))
        _indicesStockLinks.add(TableInfo.Index("index_stock_links_rowId", false, listOf("rowId"), listOf("ASC")))
        val _infoStockLinks: TableInfo = TableInfo("stock_links", _columnsStockLinks, _foreignKeysStockLinks, _indicesStockLinks)
        val _existingStockLinks: TableInfo = read(connection, "stock_links")
        if (!_infoStockLinks.equals(_existingStockLinks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |stock_links(com.velnerio.feature.inventory.data.StockLinkEntity).
              | Expected:
              |""".trimMargin() + _infoStockLinks + """
              |
              | Found:
              |""".trimMargin() + _existingStockLinks)
        }
        // Reached only when all four tables matched their expected descriptions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because the schema has no full-text shadow tables and no views. Only the
    // four named tables are watched.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "inventory_records", "inventory_items", "stock_items", "stock_links")
  }

  public override fun clearAllTables() {
    // The true argument tells Room the tables have foreign keys, which inventory_items and
    // stock_links do. The listed names must cover every entity table, or rows in an unlisted table
    // survive the clear.
    super.performClear(true, "inventory_records", "inventory_items", "stock_items", "stock_links")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Registers the converter classes that InventoryDao_Impl reports it needs, keyed by the DAO
    // interface. Room can then check that they were supplied before the DAO is used.
    _typeConvertersMap.put(InventoryDao::class, InventoryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty: no spec classes are declared, so Room has nothing to instantiate here.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // Empty: Room generates no automatic migrations for this database, so an older schema version
    // does not pass validation unless some other migration path brings it to version 4.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same DAO instance, built on the first access.
   */
  public override fun inventoryDao(): InventoryDao = _inventoryDao.value
}
