/*
 * Defines the SQLite schema behind `LocalDatabase` through Room and hands out its two data access
 * objects. On open, Room uses the delegate from `createOpenDelegate`. On a fresh file it runs
 * `createAllTables`. On every open it turns on foreign keys and starts change tracking. When it
 * checks the schema, `onValidateSchema` compares each table on disk with the expected columns,
 * keys and indices. The same list of nine table names appears in the create, drop, validate,
 * invalidation-tracker and clear steps, so a table added in one place must be added in all five.
 */
package com.briteto.babylog.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.briteto.babylog.cloud.data.CloudCacheDao
import com.briteto.babylog.cloud.data.CloudCacheDao_Impl
import kotlin.reflect.KClass

/**
 * Concrete database class: it fills in the schema, validation, change tracking and DAO lookup for
 * `LocalDatabase`, and each DAO receives this instance so its queries run on this database's
 * connections.
 */
@Suppress("ClassName")
public class LocalDatabase_Impl : LocalDatabase() {
  /**
   * Built on the first call to `dao()` and reused afterwards, so every caller of `dao()` on this
   * database gets the same `LocalDao_Impl` object.
   */
  private val _localDao: Lazy<LocalDao> = lazy {
    LocalDao_Impl(this)
  }

  /**
   * Same lazy, single-instance pattern as `_localDao`, but for `cloudDao()`; neither DAO is
   * created until someone asks for it.
   */
  private val _cloudCacheDao: Lazy<CloudCacheDao> = lazy {
    CloudCacheDao_Impl(this)
  }

  /**
   * Room calls this while opening the database. The returned object decides how to create,
   * migrate, open and verify the file, and the file's stored version and identity hash are checked
   * against the values passed here.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 4, followed by the identity hash and a legacy identity hash. The first hash
    // is the exact string stored in `room_master_table` below; if the schema changes, this value
    // and the insert in `createAllTables` must stay equal.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "948d69b41e5befaf7bb233e352d15f1b", "73310f164668ce69343e1f945eb88175") {
      // Runs only when the file has no schema yet. Every statement uses IF NOT EXISTS, so running
      // it again against tables that already exist leaves them untouched instead of failing.
      public override fun createAllTables(connection: SQLiteConnection) {
        // `slot` is the integer primary key, while `id` is a separate text column that other
        // tables refer to; each baby therefore has two keys, and both must be unique.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `baby` (`slot` INTEGER NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `birthDate` TEXT NOT NULL, PRIMARY KEY(`slot`))")
        // The unique index enforces uniqueness of `baby.id`. It also satisfies SQLite's rule that
        // the parent column in a foreign key must be unique, which the `records` table relies on.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_baby_id` ON `baby` (`id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `records` (`id` TEXT NOT NULL, `babyId` TEXT NOT NULL, `kind` TEXT NOT NULL, `startMillis` INTEGER NOT NULL, `endMillis` INTEGER, `milkMl` INTEGER, `milkKind` TEXT, `diaperKind` TEXT, `note` TEXT NOT NULL, `createdMillis` INTEGER NOT NULL, `updatedMillis` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`babyId`) REFERENCES `baby`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Indexes the child side of the foreign key so per-baby lookups and cascade deletes do not
        // scan the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_records_babyId` ON `records` (`babyId`)")
        // Separate index on `startMillis` for ordering or range queries by time. A query that
        // filters by baby and time together can use only one of these two single-column indices.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_records_startMillis` ON `records` (`startMillis`)")
        // Composite key (`userId`, `babyId`, `id`): the same event id can appear once per user and
        // baby pair. A second insert with the same three values collides unless the DAO uses a
        // conflict strategy.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cloud_events` (`userId` TEXT NOT NULL, `babyId` TEXT NOT NULL, `id` TEXT NOT NULL, `version` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `rawJson` TEXT NOT NULL, PRIMARY KEY(`userId`, `babyId`, `id`))")
        // Covers lookups by user, or by user and baby. It only duplicates the leading two columns
        // of the primary key, so it adds no new uniqueness rule.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cloud_events_userId_babyId` ON `cloud_events` (`userId`, `babyId`)")
        // Same idea as `cloud_events`, with `environment` as an extra leading key column. Rows
        // that match in user, baby and id but differ in environment are stored apart.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cloud_scoped_events` (`environment` TEXT NOT NULL, `userId` TEXT NOT NULL, `babyId` TEXT NOT NULL, `id` TEXT NOT NULL, `rawJson` TEXT NOT NULL, PRIMARY KEY(`environment`, `userId`, `babyId`, `id`))")
        // Per-environment, per-user, per-baby queue rows keyed by `id`. `eventId`, `route`, `body`
        // and `localJson` are required, while `expectedVersion`, `baseJson`, `remoteJson`,
        // `retryAtMillis` and `dependencyId` may be NULL. The boolean-looking `attempted` and
        // `wireReady` are stored as INTEGER because SQLite has no boolean type.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cloud_outbox` (`environment` TEXT NOT NULL, `userId` TEXT NOT NULL, `babyId` TEXT NOT NULL, `id` TEXT NOT NULL, `eventId` TEXT NOT NULL, `kind` TEXT NOT NULL, `expectedVersion` INTEGER, `epoch` INTEGER NOT NULL, `route` TEXT NOT NULL, `body` TEXT NOT NULL, `localJson` TEXT NOT NULL, `baseJson` TEXT, `state` TEXT NOT NULL, `attempted` INTEGER NOT NULL, `createdMillis` INTEGER NOT NULL, `remoteJson` TEXT, `retryAtMillis` INTEGER, `dependencyId` TEXT, `wireReady` INTEGER NOT NULL, PRIMARY KEY(`environment`, `userId`, `babyId`, `id`))")
        // The key has no id column, so each environment, user and baby has at most one row here.
        // `epoch` is nullable in this table but NOT NULL in `cloud_outbox`.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cloud_windows` (`environment` TEXT NOT NULL, `userId` TEXT NOT NULL, `babyId` TEXT NOT NULL, `cursor` TEXT, `nextJson` TEXT, `upperJson` TEXT, `hasMore` INTEGER NOT NULL, `windowIndex` INTEGER NOT NULL, `role` TEXT NOT NULL, `offlineEligible` INTEGER NOT NULL, `epoch` INTEGER, PRIMARY KEY(`environment`, `userId`, `babyId`))")
        // One row per environment and user; `babiesJson` is a single text column that holds the
        // whole list for that account.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cloud_accounts` (`environment` TEXT NOT NULL, `userId` TEXT NOT NULL, `babiesJson` TEXT NOT NULL, PRIMARY KEY(`environment`, `userId`))")
        // At most one row per environment, user and baby, because the key is those three columns;
        // `rejectedOperationId` may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cloud_isolation` (`environment` TEXT NOT NULL, `userId` TEXT NOT NULL, `babyId` TEXT NOT NULL, `reason` TEXT NOT NULL, `rejectedOperationId` TEXT, PRIMARY KEY(`environment`, `userId`, `babyId`))")
        // At most one `sessionId` per environment and user; storing a new one for the same pair
        // must replace the row or hit the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cloud_sessions` (`environment` TEXT NOT NULL, `userId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, PRIMARY KEY(`environment`, `userId`))")
        // Room's bookkeeping table. It is created here but deliberately absent from
        // `dropAllTables` and from the validation and tracking lists.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed row id keeps a single row, overwritten with the current
        // identity hash. Room reads it on later opens to detect a schema that does not match this
        // build.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '948d69b41e5befaf7bb233e352d15f1b')")
      }

      // Drops the nine app tables but leaves `room_master_table` in place. Indices go away with
      // their tables, since SQLite drops a table's indices with it.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `baby`")
        connection.execSQL("DROP TABLE IF EXISTS `records`")
        connection.execSQL("DROP TABLE IF EXISTS `cloud_events`")
        connection.execSQL("DROP TABLE IF EXISTS `cloud_scoped_events`")
        connection.execSQL("DROP TABLE IF EXISTS `cloud_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `cloud_windows`")
        connection.execSQL("DROP TABLE IF EXISTS `cloud_accounts`")
        connection.execSQL("DROP TABLE IF EXISTS `cloud_isolation`")
        connection.execSQL("DROP TABLE IF EXISTS `cloud_sessions`")
      }

      // Left empty: the schema is fully built in `createAllTables`, and nothing else has to run
      // after a fresh create.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, including the first. Foreign keys must be switched on per connection,
      // or the cascade from `baby` to `records` would silently not happen.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up the change tracking built by `createInvalidationTracker`, so observers of the
        // tables listed there hear about later writes on this connection.
        internalInitInvalidationTracker(connection)
      }

      // Before any migration runs, removes the sync triggers Room uses for full-text tables. This
      // schema declares no such tables, so the call has nothing of its own to remove.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit = dropFtsSyncTriggers(connection)

      // Left empty: no work is needed after migrations finish.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in turn, builds the expected `TableInfo` from hard-coded columns, foreign
      // keys and indices. It reads the actual shape from the connection and returns a failure
      // naming the table and its entity class at the first mismatch. Tables are checked in the
      // same order as they are created. A success result is returned only if all nine match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsBaby: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, not-null flag, position in the primary key (0 means
        // not part of it), default value and origin. Here `slot` is primary-key column 1 with no
        // default, matching the create statement.
        _columnsBaby.put("slot", TableInfo.Column("slot", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBaby.put("id", TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBaby.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBaby.put("birthDate", TableInfo.Column("birthDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBaby: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBaby: MutableSet<TableInfo.Index> = mutableSetOf()
        // Expected unique index on `id`, ascending. If the index is missing or not unique on disk,
        // the whole `baby` check fails, not just the index.
        _indicesBaby.add(TableInfo.Index("index_baby_id", true, listOf("id"), listOf("ASC")))
        val _infoBaby: TableInfo = TableInfo("baby", _columnsBaby, _foreignKeysBaby, _indicesBaby)
        // Reads the table's live columns, foreign keys and indices from SQLite so they can be
        // compared with `_infoBaby`.
        val _existingBaby: TableInfo = read(connection, "baby")
        // `TableInfo` equality compares names, columns, foreign keys and indices. Any change to
        // the create statement for `baby` without the same change here, or the reverse, makes
        // opening report an invalid schema.
        if (!_infoBaby.equals(_existingBaby)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |baby(com.briteto.babylog.data.BabyEntity).
              | Expected:
              |""".trimMargin() + _infoBaby + """
              |
              | Found:
              |""".trimMargin() + _existingBaby)
        }
        // Expected shape of `records`: `id` is the only primary-key column (position 1). The
        // nullable columns are exactly those without NOT NULL in the create statement:
        // `endMillis`, `milkMl`, `milkKind` and `diaperKind`.
        val _columnsRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecords.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("babyId", TableInfo.Column("babyId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("startMillis", TableInfo.Column("startMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("endMillis", TableInfo.Column("endMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("milkMl", TableInfo.Column("milkMl", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("milkKind", TableInfo.Column("milkKind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("diaperKind", TableInfo.Column("diaperKind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("createdMillis", TableInfo.Column("createdMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("updatedMillis", TableInfo.Column("updatedMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Arguments run referenced table, on-delete action, on-update action, local columns,
        // referenced columns. This reads as `babyId` to `baby.id` with delete CASCADE and update
        // NO ACTION, the same rule the create statement declares.
        _foreignKeysRecords.add(TableInfo.ForeignKey("baby", "CASCADE", "NO ACTION", listOf("babyId"), listOf("id")))
        val _indicesRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both indices on `records` are expected to be non-unique; a unique index with the same
        // name on disk would fail the check.
        _indicesRecords.add(TableInfo.Index("index_records_babyId", false, listOf("babyId"), listOf("ASC")))
        _indicesRecords.add(TableInfo.Index("index_records_startMillis", false, listOf("startMillis"), listOf("ASC")))
        val _infoRecords: TableInfo = TableInfo("records", _columnsRecords, _foreignKeysRecords, _indicesRecords)
        val _existingRecords: TableInfo = read(connection, "records")
        if (!_infoRecords.equals(_existingRecords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |records(com.briteto.babylog.data.RecordEntity).
              | Expected:
              |""".trimMargin() + _infoRecords + """
              |
              | Found:
              |""".trimMargin() + _existingRecords)
        }
        // The key positions 1, 2 and 3 give the primary-key column order `userId`, `babyId`, `id`.
        // A table keyed in another order would not match, even with the same columns.
        val _columnsCloudEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCloudEvents.put("userId", TableInfo.Column("userId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudEvents.put("babyId", TableInfo.Column("babyId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudEvents.put("id", TableInfo.Column("id", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudEvents.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudEvents.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudEvents.put("rawJson", TableInfo.Column("rawJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCloudEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCloudEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected composite index lists its two columns in key order, both ascending, and is
        // non-unique.
        _indicesCloudEvents.add(TableInfo.Index("index_cloud_events_userId_babyId", false, listOf("userId", "babyId"), listOf("ASC", "ASC")))
        val _infoCloudEvents: TableInfo = TableInfo("cloud_events", _columnsCloudEvents, _foreignKeysCloudEvents, _indicesCloudEvents)
        val _existingCloudEvents: TableInfo = read(connection, "cloud_events")
        if (!_infoCloudEvents.equals(_existingCloudEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cloud_events(com.briteto.babylog.cloud.data.CloudEventEntity).
              | Expected:
              |""".trimMargin() + _infoCloudEvents + """
              |
              | Found:
              |""".trimMargin() + _existingCloudEvents)
        }
        // Expected `cloud_scoped_events`: four key columns with `environment` first, and no
        // foreign keys or extra indices, so an index added on disk would fail validation.
        val _columnsCloudScopedEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCloudScopedEvents.put("environment", TableInfo.Column("environment", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudScopedEvents.put("userId", TableInfo.Column("userId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudScopedEvents.put("babyId", TableInfo.Column("babyId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudScopedEvents.put("id", TableInfo.Column("id", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudScopedEvents.put("rawJson", TableInfo.Column("rawJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCloudScopedEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCloudScopedEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCloudScopedEvents: TableInfo = TableInfo("cloud_scoped_events", _columnsCloudScopedEvents, _foreignKeysCloudScopedEvents, _indicesCloudScopedEvents)
        val _existingCloudScopedEvents: TableInfo = read(connection, "cloud_scoped_events")
        if (!_infoCloudScopedEvents.equals(_existingCloudScopedEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cloud_scoped_events(com.briteto.babylog.cloud.offline.ScopedCloudEventEntity).
              | Expected:
              |""".trimMargin() + _infoCloudScopedEvents + """
              |
              | Found:
              |""".trimMargin() + _existingCloudScopedEvents)
        }
        // The outbox has the most columns of any table. Every nullable flag here must match the
        // create statement exactly, for example `expectedVersion`, `baseJson`, `remoteJson`,
        // `retryAtMillis` and `dependencyId` as false, or the open fails.
        val _columnsCloudOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCloudOutbox.put("environment", TableInfo.Column("environment", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudOutbox.put("userId", TableInfo.Column("userId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudOutbox.put("babyId", TableInfo.Column("babyId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudOutbox.put("id", TableInfo.Column("id", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudOutbox.put("eventId", TableInfo.Column("eventId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudOutbox.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudOutbox.put("expectedVersion", TableInfo.Column("expectedVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudOutbox.put("epoch", TableInfo.Column("epoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudOutbox.put("route", TableInfo.Column("route", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudOutbox.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudOutbox.put("localJson", TableInfo.Column("localJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudOutbox.put("baseJson", TableInfo.Column("baseJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudOutbox.put("attempted", TableInfo.Column("attempted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudOutbox.put("createdMillis", TableInfo.Column("createdMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudOutbox.put("remoteJson", TableInfo.Column("remoteJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudOutbox.put("retryAtMillis", TableInfo.Column("retryAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudOutbox.put("dependencyId", TableInfo.Column("dependencyId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudOutbox.put("wireReady", TableInfo.Column("wireReady", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCloudOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCloudOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCloudOutbox: TableInfo = TableInfo("cloud_outbox", _columnsCloudOutbox, _foreignKeysCloudOutbox, _indicesCloudOutbox)
        val _existingCloudOutbox: TableInfo = read(connection, "cloud_outbox")
        if (!_infoCloudOutbox.equals(_existingCloudOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cloud_outbox(com.briteto.babylog.cloud.offline.CloudOutboxEntity).
              | Expected:
              |""".trimMargin() + _infoCloudOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingCloudOutbox)
        }
        // Three-column key with no id, matching the one-row-per-environment-user-baby rule of the
        // create statement; `epoch` is expected to be nullable here.
        val _columnsCloudWindows: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCloudWindows.put("environment", TableInfo.Column("environment", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudWindows.put("userId", TableInfo.Column("userId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudWindows.put("babyId", TableInfo.Column("babyId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudWindows.put("cursor", TableInfo.Column("cursor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudWindows.put("nextJson", TableInfo.Column("nextJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudWindows.put("upperJson", TableInfo.Column("upperJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudWindows.put("hasMore", TableInfo.Column("hasMore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudWindows.put("windowIndex", TableInfo.Column("windowIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudWindows.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudWindows.put("offlineEligible", TableInfo.Column("offlineEligible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudWindows.put("epoch", TableInfo.Column("epoch", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCloudWindows: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCloudWindows: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCloudWindows: TableInfo = TableInfo("cloud_windows", _columnsCloudWindows, _foreignKeysCloudWindows, _indicesCloudWindows)
        val _existingCloudWindows: TableInfo = read(connection, "cloud_windows")
        if (!_infoCloudWindows.equals(_existingCloudWindows)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cloud_windows(com.briteto.babylog.cloud.offline.CloudWindowEntity).
              | Expected:
              |""".trimMargin() + _infoCloudWindows + """
              |
              | Found:
              |""".trimMargin() + _existingCloudWindows)
        }
        // Expected `cloud_accounts`: `environment` and `userId` as key positions 1 and 2, plus one
        // required text column.
        val _columnsCloudAccounts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCloudAccounts.put("environment", TableInfo.Column("environment", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudAccounts.put("userId", TableInfo.Column("userId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudAccounts.put("babiesJson", TableInfo.Column("babiesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCloudAccounts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCloudAccounts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCloudAccounts: TableInfo = TableInfo("cloud_accounts", _columnsCloudAccounts, _foreignKeysCloudAccounts, _indicesCloudAccounts)
        val _existingCloudAccounts: TableInfo = read(connection, "cloud_accounts")
        if (!_infoCloudAccounts.equals(_existingCloudAccounts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cloud_accounts(com.briteto.babylog.cloud.offline.CloudAccountEntity).
              | Expected:
              |""".trimMargin() + _infoCloudAccounts + """
              |
              | Found:
              |""".trimMargin() + _existingCloudAccounts)
        }
        // Only `rejectedOperationId` may be NULL; `reason` is required, matching the create
        // statement.
        val _columnsCloudIsolation: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCloudIsolation.put("environment", TableInfo.Column("environment", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudIsolation.put("userId", TableInfo.Column("userId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudIsolation.put("babyId", TableInfo.Column("babyId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudIsolation.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudIsolation.put("rejectedOperationId", TableInfo.Column("rejectedOperationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCloudIsolation: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCloudIsolation: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCloudIsolation: TableInfo = TableInfo("cloud_isolation", _columnsCloudIsolation, _foreignKeysCloudIsolation, _indicesCloudIsolation)
        val _existingCloudIsolation: TableInfo = read(connection, "cloud_isolation")
        if (!_infoCloudIsolation.equals(_existingCloudIsolation)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cloud_isolation(com.briteto.babylog.cloud.offline.CloudIsolationEntity).
              | Expected:
              |""".trimMargin() + _infoCloudIsolation + """
              |
              | Found:
              |""".trimMargin() + _existingCloudIsolation)
        }
        // Last table checked; two key columns and a required `sessionId`.
        val _columnsCloudSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCloudSessions.put("environment", TableInfo.Column("environment", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSessions.put("userId", TableInfo.Column("userId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSessions.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCloudSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCloudSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCloudSessions: TableInfo = TableInfo("cloud_sessions", _columnsCloudSessions, _foreignKeysCloudSessions, _indicesCloudSessions)
        val _existingCloudSessions: TableInfo = read(connection, "cloud_sessions")
        if (!_infoCloudSessions.equals(_existingCloudSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cloud_sessions(com.briteto.babylog.cloud.offline.CloudSessionEntity).
              | Expected:
              |""".trimMargin() + _infoCloudSessions + """
              |
              | Found:
              |""".trimMargin() + _existingCloudSessions)
        }
        // Reached only when all nine tables matched, so the open can go on.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables and no views are registered. Every table that Room should report changes for
   * must be named here, in the same list as the create statements.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "baby", "records", "cloud_events", "cloud_scoped_events", "cloud_outbox", "cloud_windows", "cloud_accounts", "cloud_isolation", "cloud_sessions")
  }

  /**
   * The true flag tells Room that the schema has foreign keys, so the clear is done in a way that
   * takes the `records` to `baby` constraint into account. Only the nine app tables are emptied;
   * `room_master_table` is not in the list.
   */
  public override fun clearAllTables() {
    super.performClear(true, "baby", "records", "cloud_events", "cloud_scoped_events", "cloud_outbox", "cloud_windows", "cloud_accounts", "cloud_isolation", "cloud_sessions")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation says it needs. Room checks
   * these against the converters given when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(LocalDao::class, LocalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CloudCacheDao::class, CloudCacheDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set: no auto-migration specs are declared for this database.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so moving between versions depends on migrations supplied when the
   * database is built, or on Room's own fallback behaviour.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Reads the lazy field, so the first call builds `LocalDao_Impl` and later calls return that
   * same instance.
   */
  public override fun dao(): LocalDao = _localDao.value

  /**
   * Returns the single `CloudCacheDao_Impl` built on the first call, following the same lazy rule
   * as `dao()`.
   */
  public override fun cloudDao(): CloudCacheDao = _cloudCacheDao.value
}
