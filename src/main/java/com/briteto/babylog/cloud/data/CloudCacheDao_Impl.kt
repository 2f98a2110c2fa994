/*
 * Implements CloudCacheDao with hand-written SQL against seven tables: cloud_events,
 * cloud_scoped_events, cloud_windows, cloud_accounts, cloud_outbox, cloud_sessions and
 * cloud_isolation. Every save goes through a matching EntityInsertAdapter that issues INSERT OR
 * REPLACE, so saving a row again overwrites it rather than failing. Reads prepare a statement,
 * bind text arguments by position, look columns up by name, map each result row into an entity and
 * close the statement in a finally block. Writes run through performSuspending in write mode
 * inside a transaction, and reads run in read-only mode without one; calls share no state beyond
 * the database itself.
 */
package com.briteto.babylog.cloud.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.briteto.babylog.cloud.offline.CloudAccountEntity
import com.briteto.babylog.cloud.offline.CloudIsolationEntity
import com.briteto.babylog.cloud.offline.CloudOutboxEntity
import com.briteto.babylog.cloud.offline.CloudSessionEntity
import com.briteto.babylog.cloud.offline.CloudWindowEntity
import com.briteto.babylog.cloud.offline.ScopedCloudEventEntity
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class CloudCacheDao_Impl(
  __db: RoomDatabase,
) : CloudCacheDao {
  /**
   * Database that every call runs against; it is set once from the constructor argument in init.
   */
  private val __db: RoomDatabase

  /**
   * There is one insert adapter per entity type, each built once and reused for every save; each
   * holds the INSERT OR REPLACE text and the bind order for its table.
   */
  private val __insertAdapterOfCloudEventEntity: EntityInsertAdapter<CloudEventEntity> = CloudEventEntityInsertAdapter()

  private val __insertAdapterOfScopedCloudEventEntity: EntityInsertAdapter<ScopedCloudEventEntity> = ScopedCloudEventEntityInsertAdapter()

  private val __insertAdapterOfCloudWindowEntity: EntityInsertAdapter<CloudWindowEntity> = CloudWindowEntityInsertAdapter()

  private val __insertAdapterOfCloudAccountEntity: EntityInsertAdapter<CloudAccountEntity> = CloudAccountEntityInsertAdapter()

  private val __insertAdapterOfCloudOutboxEntity: EntityInsertAdapter<CloudOutboxEntity> = CloudOutboxEntityInsertAdapter()

  private val __insertAdapterOfCloudSessionEntity: EntityInsertAdapter<CloudSessionEntity> = CloudSessionEntityInsertAdapter()

  private val __insertAdapterOfCloudIsolationEntity: EntityInsertAdapter<CloudIsolationEntity> = CloudIsolationEntityInsertAdapter()

  init {
    this.__db = __db
  }

  /**
   * Writes the whole list in one adapter call inside a single transaction, so if one insert
   * throws, the transaction is rolled back and none of the rows stay. An empty list writes
   * nothing.
   */
  public override suspend fun insert(rows: List<CloudEventEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCloudEventEntity.insert(_connection, rows)
  }

  /**
   * Same as insert but targets cloud_scoped_events, whose rows also carry an environment.
   */
  public override suspend fun saveRows(rows: List<ScopedCloudEventEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScopedCloudEventEntity.insert(_connection, rows)
  }

  /**
   * Saves one window row, replacing a stored row whose key clashes with it.
   */
  public override suspend fun saveWindow(row: CloudWindowEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCloudWindowEntity.insert(_connection, row)
  }

  public override suspend fun saveAccount(row: CloudAccountEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCloudAccountEntity.insert(_connection, row)
  }

  /**
   * Each outbox operation is saved on its own. Saving it again under a clashing key overwrites the
   * stored state, attempted flag and retry time instead of adding a second row.
   */
  public override suspend fun saveOperation(row: CloudOutboxEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCloudOutboxEntity.insert(_connection, row)
  }

  public override suspend fun saveSession(row: CloudSessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCloudSessionEntity.insert(_connection, row)
  }

  public override suspend fun saveIsolation(row: CloudIsolationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCloudIsolationEntity.insert(_connection, row)
  }

  /**
   * Reads cloud_events rows for one user and baby with no environment filter. At most 1000 rows
   * come back, and with no ORDER BY, SQLite decides which rows fall inside that cap and in what
   * order.
   */
  public override suspend fun scoped(userId: String, babyId: String): List<CloudEventEntity> {
    val _sql: String = "SELECT * FROM cloud_events WHERE userId=? AND babyId=? LIMIT 1000"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Arguments bind by 1-based position, in the order the ? marks appear in the SQL.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, babyId)
        // Columns are found by name in the SELECT * result, so the table's column order doesn't
        // matter. A column absent from the table makes getColumnIndexOrThrow throw before any row
        // is read.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfBabyId: Int = getColumnIndexOrThrow(_stmt, "babyId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
        val _result: MutableList<CloudEventEntity> = mutableListOf()
        // step() moves to the next row and returns false when none remain, so a query with no
        // matches yields an empty list.
        while (_stmt.step()) {
          val _item: CloudEventEntity
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpBabyId: String
          _tmpBabyId = _stmt.getText(_columnIndexOfBabyId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpDeleted: Boolean
          val _tmp: Int
          // deleted is stored as an integer: 0 reads as false, and any other value, for example 1
          // or 2, reads as true.
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          _item = CloudEventEntity(_tmpUserId,_tmpBabyId,_tmpId,_tmpVersion,_tmpDeleted,_tmpRawJson)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a bind, a column lookup or
        // a getText call throws.
        _stmt.close()
      }
    }
  }

  /**
   * Reads the scoped events for one environment, user and baby, capped at 1001 rows. As in
   * scoped(), no ORDER BY fixes which rows fall inside the cap or the order they come in.
   */
  public override suspend fun rows(
    env: String,
    user: String,
    baby: String,
  ): List<ScopedCloudEventEntity> {
    val _sql: String = "SELECT * FROM cloud_scoped_events WHERE environment=? AND userId=? AND babyId=? LIMIT 1001"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _argIndex = 3
        _stmt.bindText(_argIndex, baby)
        val _columnIndexOfEnvironment: Int = getColumnIndexOrThrow(_stmt, "environment")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfBabyId: Int = getColumnIndexOrThrow(_stmt, "babyId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
        val _result: MutableList<ScopedCloudEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScopedCloudEventEntity
          val _tmpEnvironment: String
          _tmpEnvironment = _stmt.getText(_columnIndexOfEnvironment)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpBabyId: String
          _tmpBabyId = _stmt.getText(_columnIndexOfBabyId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          _item = ScopedCloudEventEntity(_tmpEnvironment,_tmpUserId,_tmpBabyId,_tmpId,_tmpRawJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the cloud_windows row for an environment, user and baby, or null when none matches.
   * Only the first row is read, so if several match, the one SQLite yields first is returned.
   */
  public override suspend fun window(
    env: String,
    user: String,
    baby: String,
  ): CloudWindowEntity? {
    val _sql: String = "SELECT * FROM cloud_windows WHERE environment=? AND userId=? AND babyId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _argIndex = 3
        _stmt.bindText(_argIndex, baby)
        val _columnIndexOfEnvironment: Int = getColumnIndexOrThrow(_stmt, "environment")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfBabyId: Int = getColumnIndexOrThrow(_stmt, "babyId")
        val _columnIndexOfCursor: Int = getColumnIndexOrThrow(_stmt, "cursor")
        val _columnIndexOfNextJson: Int = getColumnIndexOrThrow(_stmt, "nextJson")
        val _columnIndexOfUpperJson: Int = getColumnIndexOrThrow(_stmt, "upperJson")
        val _columnIndexOfHasMore: Int = getColumnIndexOrThrow(_stmt, "hasMore")
        val _columnIndexOfWindowIndex: Int = getColumnIndexOrThrow(_stmt, "windowIndex")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfOfflineEligible: Int = getColumnIndexOrThrow(_stmt, "offlineEligible")
        val _columnIndexOfEpoch: Int = getColumnIndexOrThrow(_stmt, "epoch")
        val _result: CloudWindowEntity?
        if (_stmt.step()) {
          val _tmpEnvironment: String
          _tmpEnvironment = _stmt.getText(_columnIndexOfEnvironment)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpBabyId: String
          _tmpBabyId = _stmt.getText(_columnIndexOfBabyId)
          val _tmpCursor: String?
          if (_stmt.isNull(_columnIndexOfCursor)) {
            _tmpCursor = null
          } else {
            _tmpCursor = _stmt.getText(_columnIndexOfCursor)
          }
          val _tmpNextJson: String?
          if (_stmt.isNull(_columnIndexOfNextJson)) {
            _tmpNextJson = null
          } else {
            _tmpNextJson = _stmt.getText(_columnIndexOfNextJson)
          }
          val _tmpUpperJson: String?
          if (_stmt.isNull(_columnIndexOfUpperJson)) {
            _tmpUpperJson = null
          } else {
            _tmpUpperJson = _stmt.getText(_columnIndexOfUpperJson)
          }
          val _tmpHasMore: Boolean
          val _tmp: Int
          // hasMore and offlineEligible are stored as integers, where any non-zero value means
          // true.
          _tmp = _stmt.getLong(_columnIndexOfHasMore).toInt()
          _tmpHasMore = _tmp != 0
          val _tmpWindowIndex: Int
          // windowIndex comes back as a Long and is narrowed to Int. The window adapter writes it
          // from an Int, so stored values fit.
          _tmpWindowIndex = _stmt.getLong(_columnIndexOfWindowIndex).toInt()
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpOfflineEligible: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfOfflineEligible).toInt()
          _tmpOfflineEligible = _tmp_1 != 0
          val _tmpEpoch: Long?
          if (_stmt.isNull(_columnIndexOfEpoch)) {
            _tmpEpoch = null
          } else {
            _tmpEpoch = _stmt.getLong(_columnIndexOfEpoch)
          }
          _result = CloudWindowEntity(_tmpEnvironment,_tmpUserId,_tmpBabyId,_tmpCursor,_tmpNextJson,_tmpUpperJson,_tmpHasMore,_tmpWindowIndex,_tmpRole,_tmpOfflineEligible,_tmpEpoch)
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
   * Looks up one account row by environment and user, returning null when no row matches.
   * babiesJson is read as non-null text.
   */
  public override suspend fun account(env: String, user: String): CloudAccountEntity? {
    val _sql: String = "SELECT * FROM cloud_accounts WHERE environment=? AND userId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        val _columnIndexOfEnvironment: Int = getColumnIndexOrThrow(_stmt, "environment")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfBabiesJson: Int = getColumnIndexOrThrow(_stmt, "babiesJson")
        val _result: CloudAccountEntity?
        if (_stmt.step()) {
          val _tmpEnvironment: String
          _tmpEnvironment = _stmt.getText(_columnIndexOfEnvironment)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpBabiesJson: String
          _tmpBabiesJson = _stmt.getText(_columnIndexOfBabiesJson)
          _result = CloudAccountEntity(_tmpEnvironment,_tmpUserId,_tmpBabiesJson)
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
   * Counts the outbox operations for an environment and user across every baby. COUNT(*) always
   * yields one row, so the 0 branch is only a fallback. A count above Int range would wrap when
   * narrowed with toInt.
   */
  public override suspend fun operationCount(env: String, user: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM cloud_outbox WHERE environment=? AND userId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        val _result: Int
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
   * Returns the outbox operations of one environment, user and baby, oldest createdMillis first
   * with id breaking ties, capped at 10001 rows. For example, operations (5,b), (3,c) and (3,a),
   * given as createdMillis and id, come back as (3,a), (3,c), (5,b).
   */
  public override suspend fun operations(
    env: String,
    user: String,
    baby: String,
  ): List<CloudOutboxEntity> {
    val _sql: String = "SELECT * FROM cloud_outbox WHERE environment=? AND userId=? AND babyId=? ORDER BY createdMillis,id LIMIT 10001"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _argIndex = 3
        _stmt.bindText(_argIndex, baby)
        // Each of the nineteen columns written by CloudOutboxEntityInsertAdapter is looked up here
        // by name. A column added on one side must be added on the other, or it is never read
        // back.
        val _columnIndexOfEnvironment: Int = getColumnIndexOrThrow(_stmt, "environment")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfBabyId: Int = getColumnIndexOrThrow(_stmt, "babyId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfExpectedVersion: Int = getColumnIndexOrThrow(_stmt, "expectedVersion")
        val _columnIndexOfEpoch: Int = getColumnIndexOrThrow(_stmt, "epoch")
        val _columnIndexOfRoute: Int = getColumnIndexOrThrow(_stmt, "route")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfLocalJson: Int = getColumnIndexOrThrow(_stmt, "localJson")
        val _columnIndexOfBaseJson: Int = getColumnIndexOrThrow(_stmt, "baseJson")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttempted: Int = getColumnIndexOrThrow(_stmt, "attempted")
        val _columnIndexOfCreatedMillis: Int = getColumnIndexOrThrow(_stmt, "createdMillis")
        val _columnIndexOfRemoteJson: Int = getColumnIndexOrThrow(_stmt, "remoteJson")
        val _columnIndexOfRetryAtMillis: Int = getColumnIndexOrThrow(_stmt, "retryAtMillis")
        val _columnIndexOfDependencyId: Int = getColumnIndexOrThrow(_stmt, "dependencyId")
        val _columnIndexOfWireReady: Int = getColumnIndexOrThrow(_stmt, "wireReady")
        val _result: MutableList<CloudOutboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CloudOutboxEntity
          val _tmpEnvironment: String
          _tmpEnvironment = _stmt.getText(_columnIndexOfEnvironment)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpBabyId: String
          _tmpBabyId = _stmt.getText(_columnIndexOfBabyId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpExpectedVersion: Long?
          if (_stmt.isNull(_columnIndexOfExpectedVersion)) {
            _tmpExpectedVersion = null
          } else {
            _tmpExpectedVersion = _stmt.getLong(_columnIndexOfExpectedVersion)
          }
          val _tmpEpoch: Long
          _tmpEpoch = _stmt.getLong(_columnIndexOfEpoch)
          val _tmpRoute: String
          _tmpRoute = _stmt.getText(_columnIndexOfRoute)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpLocalJson: String
          _tmpLocalJson = _stmt.getText(_columnIndexOfLocalJson)
          val _tmpBaseJson: String?
          if (_stmt.isNull(_columnIndexOfBaseJson)) {
            _tmpBaseJson = null
          } else {
            _tmpBaseJson = _stmt.getText(_columnIndexOfBaseJson)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttempted: Boolean
          val _tmp: Int
          // attempted and wireReady come back as 0/1 integers, and any non-zero value becomes
          // true.
          _tmp = _stmt.getLong(_columnIndexOfAttempted).toInt()
          _tmpAttempted = _tmp != 0
          val _tmpCreatedMillis: Long
          _tmpCreatedMillis = _stmt.getLong(_columnIndexOfCreatedMillis)
          val _tmpRemoteJson: String?
          if (_stmt.isNull(_columnIndexOfRemoteJson)) {
            _tmpRemoteJson = null
          } else {
            _tmpRemoteJson = _stmt.getText(_columnIndexOfRemoteJson)
          }
          val _tmpRetryAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfRetryAtMillis)) {
            _tmpRetryAtMillis = null
          } else {
            _tmpRetryAtMillis = _stmt.getLong(_columnIndexOfRetryAtMillis)
          }
          val _tmpDependencyId: String?
          if (_stmt.isNull(_columnIndexOfDependencyId)) {
            _tmpDependencyId = null
          } else {
            _tmpDependencyId = _stmt.getText(_columnIndexOfDependencyId)
          }
          val _tmpWireReady: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfWireReady).toInt()
          _tmpWireReady = _tmp_1 != 0
          _item =
              CloudOutboxEntity(_tmpEnvironment,_tmpUserId,_tmpBabyId,_tmpId,_tmpEventId,_tmpKind,_tmpExpectedVersion,_tmpEpoch,_tmpRoute,_tmpBody,_tmpLocalJson,_tmpBaseJson,_tmpState,_tmpAttempted,_tmpCreatedMillis,_tmpRemoteJson,_tmpRetryAtMillis,_tmpDependencyId,_tmpWireReady)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only the sessionId for an environment and user. Null covers two cases, no session row
   * or a row whose sessionId is NULL, and callers can't tell them apart from this result.
   */
  public override suspend fun session(env: String, user: String): String? {
    val _sql: String = "SELECT sessionId FROM cloud_sessions WHERE environment=? AND userId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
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
   * Lists every isolation row for an environment and user across all babies, with no limit and no
   * ordering. rejectedOperationId is the one nullable column.
   */
  public override suspend fun isolations(env: String, user: String): List<CloudIsolationEntity> {
    val _sql: String = "SELECT * FROM cloud_isolation WHERE environment=? AND userId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        val _columnIndexOfEnvironment: Int = getColumnIndexOrThrow(_stmt, "environment")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfBabyId: Int = getColumnIndexOrThrow(_stmt, "babyId")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfRejectedOperationId: Int = getColumnIndexOrThrow(_stmt, "rejectedOperationId")
        val _result: MutableList<CloudIsolationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CloudIsolationEntity
          val _tmpEnvironment: String
          _tmpEnvironment = _stmt.getText(_columnIndexOfEnvironment)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpBabyId: String
          _tmpBabyId = _stmt.getText(_columnIndexOfBabyId)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpRejectedOperationId: String?
          if (_stmt.isNull(_columnIndexOfRejectedOperationId)) {
            _tmpRejectedOperationId = null
          } else {
            _tmpRejectedOperationId = _stmt.getText(_columnIndexOfRejectedOperationId)
          }
          _item =
              CloudIsolationEntity(_tmpEnvironment,_tmpUserId,_tmpBabyId,_tmpReason,_tmpRejectedOperationId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Collects the baby ids that appear in cloud_windows, cloud_outbox or cloud_scoped_events for an
   * environment and user. UNION drops duplicates, so a baby with a window and three outbox rows is
   * listed once. No ORDER BY is given, so the list order isn't fixed, and cloud_isolation is not
   * searched.
   */
  public override suspend fun scopeIds(env: String, user: String): List<String> {
    val _sql: String = "SELECT babyId FROM cloud_windows WHERE environment=? AND userId=? UNION SELECT babyId FROM cloud_outbox WHERE environment=? AND userId=? UNION SELECT babyId FROM cloud_scoped_events WHERE environment=? AND userId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each of the three SELECTs has its own environment and userId placeholders, so env goes
        // to positions 1, 3 and 5 and user goes to positions 2, 4 and 6.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _argIndex = 3
        _stmt.bindText(_argIndex, env)
        _argIndex = 4
        _stmt.bindText(_argIndex, user)
        _argIndex = 5
        _stmt.bindText(_argIndex, env)
        _argIndex = 6
        _stmt.bindText(_argIndex, user)
        val _result: MutableList<String> = mutableListOf()
        // Column 0 is babyId, the single column each SELECT yields.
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
   * Lists each distinct userId found for one environment in cloud_sessions, cloud_accounts,
   * cloud_outbox, cloud_windows, cloud_scoped_events or cloud_isolation. A user present in several
   * of these tables appears once, and cloud_events, which is never filtered by environment here,
   * isn't searched.
   */
  public override suspend fun users(env: String): List<String> {
    val _sql: String = "SELECT userId FROM cloud_sessions WHERE environment=? UNION SELECT userId FROM cloud_accounts WHERE environment=? UNION SELECT userId FROM cloud_outbox WHERE environment=? UNION SELECT userId FROM cloud_windows WHERE environment=? UNION SELECT userId FROM cloud_scoped_events WHERE environment=? UNION SELECT userId FROM cloud_isolation WHERE environment=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // All six placeholders take the same env value, one per SELECT.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, env)
        _argIndex = 3
        _stmt.bindText(_argIndex, env)
        _argIndex = 4
        _stmt.bindText(_argIndex, env)
        _argIndex = 5
        _stmt.bindText(_argIndex, env)
        _argIndex = 6
        _stmt.bindText(_argIndex, env)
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
   * Deletes every row of cloud_events for all users and babies, leaving the environment-scoped
   * tables untouched.
   */
  public override suspend fun clear(): Unit {
    val _sql: String = "DELETE FROM cloud_events"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A DELETE returns no rows, so one step() runs it to completion.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the cloud_events rows of one user and baby. Unlike clear(), it leaves other
   * users' rows in place.
   */
  public override suspend fun clearLegacyScope(user: String, baby: String) {
    val _sql: String = "DELETE FROM cloud_events WHERE userId=? AND babyId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, user)
        _argIndex = 2
        _stmt.bindText(_argIndex, baby)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the scoped events of one environment, user and baby. Windows, outbox operations and
   * isolation rows for that baby are cleared by their own methods.
   */
  public override suspend fun deleteRows(
    env: String,
    user: String,
    baby: String,
  ) {
    val _sql: String = "DELETE FROM cloud_scoped_events WHERE environment=? AND userId=? AND babyId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _argIndex = 3
        _stmt.bindText(_argIndex, baby)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one outbox operation matched on all four of environment, user, baby and id. If any
   * value differs, nothing is deleted and no error is raised.
   */
  public override suspend fun deleteOperation(
    env: String,
    user: String,
    baby: String,
    id: String,
  ) {
    val _sql: String = "DELETE FROM cloud_outbox WHERE environment=? AND userId=? AND babyId=? AND id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _argIndex = 3
        _stmt.bindText(_argIndex, baby)
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every outbox operation of one baby for an environment and user, whatever its state.
   */
  public override suspend fun deleteScopeOperations(
    env: String,
    user: String,
    baby: String,
  ) {
    val _sql: String = "DELETE FROM cloud_outbox WHERE environment=? AND userId=? AND babyId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _argIndex = 3
        _stmt.bindText(_argIndex, baby)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the window rows of one baby, so the next window() call for that baby returns null.
   */
  public override suspend fun deleteScopeWindow(
    env: String,
    user: String,
    baby: String,
  ) {
    val _sql: String = "DELETE FROM cloud_windows WHERE environment=? AND userId=? AND babyId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _argIndex = 3
        _stmt.bindText(_argIndex, baby)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The deletes from here down to deleteIsolations match on environment and user only, so they
   * remove that user's rows for every baby. Each call covers one table. Clearing all of a user's
   * data for an environment takes deleteAccountRows, deleteAccountOperations,
   * deleteAccountWindows, deleteAccount, deleteSession and deleteIsolations, which together cover
   * the same six tables that users() searches.
   */
  public override suspend fun deleteAccountRows(env: String, user: String) {
    val _sql: String = "DELETE FROM cloud_scoped_events WHERE environment=? AND userId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAccountOperations(env: String, user: String) {
    val _sql: String = "DELETE FROM cloud_outbox WHERE environment=? AND userId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAccountWindows(env: String, user: String) {
    val _sql: String = "DELETE FROM cloud_windows WHERE environment=? AND userId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the account row, so account() then returns null for this environment and user.
   */
  public override suspend fun deleteAccount(env: String, user: String) {
    val _sql: String = "DELETE FROM cloud_accounts WHERE environment=? AND userId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * After this call, session() returns null for the same environment and user.
   */
  public override suspend fun deleteSession(env: String, user: String) {
    val _sql: String = "DELETE FROM cloud_sessions WHERE environment=? AND userId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the isolation rows of one baby only, leaving the user's other babies isolated;
   * deleteIsolations clears them all.
   */
  public override suspend fun releaseIsolation(
    env: String,
    user: String,
    baby: String,
  ) {
    val _sql: String = "DELETE FROM cloud_isolation WHERE environment=? AND userId=? AND babyId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _argIndex = 3
        _stmt.bindText(_argIndex, baby)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteIsolations(env: String, user: String) {
    val _sql: String = "DELETE FROM cloud_isolation WHERE environment=? AND userId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, env)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column here maps through plain text, long and null
     * binds, so no type converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
