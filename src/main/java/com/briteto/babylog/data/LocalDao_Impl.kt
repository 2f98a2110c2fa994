package com.briteto.babylog.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LocalDao_Impl(
  __db: RoomDatabase,
) : LocalDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRecordEntity: EntityInsertAdapter<RecordEntity>

  private val __updateAdapterOfRecordEntity: EntityDeleteOrUpdateAdapter<RecordEntity>

  private val __upsertAdapterOfBabyEntity: EntityUpsertAdapter<BabyEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfRecordEntity = object : EntityInsertAdapter<RecordEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `records` (`id`,`babyId`,`kind`,`startMillis`,`endMillis`,`milkMl`,`milkKind`,`diaperKind`,`note`,`createdMillis`,`updatedMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecordEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.babyId)
        statement.bindText(3, entity.kind)
        statement.bindLong(4, entity.startMillis)
        val _tmpEndMillis: Long? = entity.endMillis
        if (_tmpEndMillis == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpEndMillis)
        }
        val _tmpMilkMl: Int? = entity.milkMl
        if (_tmpMilkMl == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpMilkMl.toLong())
        }
        val _tmpMilkKind: String? = entity.milkKind
        if (_tmpMilkKind == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpMilkKind)
        }
        val _tmpDiaperKind: String? = entity.diaperKind
        if (_tmpDiaperKind == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpDiaperKind)
        }
        statement.bindText(9, entity.note)
        statement.bindLong(10, entity.createdMillis)
        statement.bindLong(11, entity.updatedMillis)
      }
    }
    this.__updateAdapterOfRecordEntity = object : EntityDeleteOrUpdateAdapter<RecordEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `records` SET `id` = ?,`babyId` = ?,`kind` = ?,`startMillis` = ?,`endMillis` = ?,`milkMl` = ?,`milkKind` = ?,`diaperKind` = ?,`note` = ?,`createdMillis` = ?,`updatedMillis` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RecordEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.babyId)
        statement.bindText(3, entity.kind)
        statement.bindLong(4, entity.startMillis)
        val _tmpEndMillis: Long? = entity.endMillis
        if (_tmpEndMillis == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpEndMillis)
        }
        val _tmpMilkMl: Int? = entity.milkMl
        if (_tmpMilkMl == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpMilkMl.toLong())
        }
        val _tmpMilkKind: String? = entity.milkKind
        if (_tmpMilkKind == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpMilkKind)
        }
        val _tmpDiaperKind: String? = entity.diaperKind
        if (_tmpDiaperKind == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpDiaperKind)
        }
        statement.bindText(9, entity.note)
        statement.bindLong(10, entity.createdMillis)
        statement.bindLong(11, entity.updatedMillis)
        statement.bindText(12, entity.id)
      }
    }
    this.__upsertAdapterOfBabyEntity = EntityUpsertAdapter<BabyEntity>(
        entityInsertAdapter = object : EntityInsertAdapter<BabyEntity>() {
          protected override fun createQuery(): String =
              "INSERT INTO `baby` (`slot`,`id`,`name`,`birthDate`) VALUES (?,?,?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: BabyEntity) {
            statement.bindLong(1, entity.slot.toLong())
            statement.bindText(2, entity.id)
            statement.bindText(3, entity.name)
            statement.bindText(4, entity.birthDate)
          }
        },
        updateAdapter = object : EntityDeleteOrUpdateAdapter<BabyEntity>() {
          protected override fun createQuery(): String =
              "UPDATE `baby` SET `slot` = ?,`id` = ?,`name` = ?,`birthDate` = ? WHERE `slot` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: BabyEntity) {
            statement.bindLong(1, entity.slot.toLong())
            statement.bindText(2, entity.id)
            statement.bindText(3, entity.name)
            statement.bindText(4, entity.birthDate)
            statement.bindLong(5, entity.slot.toLong())
          }
        }
    )
  }

  public override suspend fun insert(record: RecordEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfRecordEntity.insert(_connection, record)
  }

  public override suspend fun update(record: RecordEntity): Int = performSuspending(__db, false,
      true) { _connection ->
    val _result: Int = __updateAdapterOfRecordEntity.handle(_connection, record)
    _result
  }

  public override suspend fun saveBaby(baby: BabyEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfBabyEntity.upsert(_connection, baby)
  }

  public override fun observeBaby(): Flow<BabyEntity?> {
    val _sql: String = "SELECT * FROM baby WHERE slot = 1"
    return createFlow(__db, false, arrayOf("baby")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBirthDate: Int = getColumnIndexOrThrow(_stmt, "birthDate")
        val _result: BabyEntity?
        if (_stmt.step()) {
          val _tmpSlot: Int
          _tmpSlot = _stmt.getLong(_columnIndexOfSlot).toInt()
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBirthDate: String
          _tmpBirthDate = _stmt.getText(_columnIndexOfBirthDate)
          _result = BabyEntity(_tmpSlot,_tmpId,_tmpName,_tmpBirthDate)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun baby(): BabyEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM baby WHERE slot = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfBirthDate: Int = getColumnIndexOrThrow(_stmt, "birthDate")
      val _result: BabyEntity?
      if (_stmt.step()) {
        val _tmpSlot: Int
        _tmpSlot = _stmt.getLong(_columnIndexOfSlot).toInt()
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpBirthDate: String
        _tmpBirthDate = _stmt.getText(_columnIndexOfBirthDate)
        _result = BabyEntity(_tmpSlot,_tmpId,_tmpName,_tmpBirthDate)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun observeRecords(): Flow<List<RecordEntity>> {
    val _sql: String = "SELECT * FROM records ORDER BY startMillis DESC, id"
    return createFlow(__db, false, arrayOf("records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBabyId: Int = getColumnIndexOrThrow(_stmt, "babyId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfStartMillis: Int = getColumnIndexOrThrow(_stmt, "startMillis")
        val _columnIndexOfEndMillis: Int = getColumnIndexOrThrow(_stmt, "endMillis")
        val _columnIndexOfMilkMl: Int = getColumnIndexOrThrow(_stmt, "milkMl")
        val _columnIndexOfMilkKind: Int = getColumnIndexOrThrow(_stmt, "milkKind")
        val _columnIndexOfDiaperKind: Int = getColumnIndexOrThrow(_stmt, "diaperKind")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedMillis: Int = getColumnIndexOrThrow(_stmt, "createdMillis")
        val _columnIndexOfUpdatedMillis: Int = getColumnIndexOrThrow(_stmt, "updatedMillis")
        val _result: MutableList<RecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpBabyId: String
          _tmpBabyId = _stmt.getText(_columnIndexOfBabyId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpStartMillis: Long
          _tmpStartMillis = _stmt.getLong(_columnIndexOfStartMillis)
          val _tmpEndMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndMillis)) {
            _tmpEndMillis = null
          } else {
            _tmpEndMillis = _stmt.getLong(_columnIndexOfEndMillis)
          }
          val _tmpMilkMl: Int?
          if (_stmt.isNull(_columnIndexOfMilkMl)) {
            _tmpMilkMl = null
          } else {
            _tmpMilkMl = _stmt.getLong(_columnIndexOfMilkMl).toInt()
          }
          val _tmpMilkKind: String?
          if (_stmt.isNull(_columnIndexOfMilkKind)) {
            _tmpMilkKind = null
          } else {
            _tmpMilkKind = _stmt.getText(_columnIndexOfMilkKind)
          }
          val _tmpDiaperKind: String?
          if (_stmt.isNull(_columnIndexOfDiaperKind)) {
            _tmpDiaperKind = null
          } else {
            _tmpDiaperKind = _stmt.getText(_columnIndexOfDiaperKind)
          }
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpCreatedMillis: Long
          _tmpCreatedMillis = _stmt.getLong(_columnIndexOfCreatedMillis)
          val _tmpUpdatedMillis: Long
          _tmpUpdatedMillis = _stmt.getLong(_columnIndexOfUpdatedMillis)
          _item = RecordEntity(_tmpId,_tmpBabyId,_tmpKind,_tmpStartMillis,_tmpEndMillis,_tmpMilkMl,_tmpMilkKind,_tmpDiaperKind,_tmpNote,_tmpCreatedMillis,_tmpUpdatedMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun records(): List<RecordEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM records ORDER BY startMillis DESC, id"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfBabyId: Int = getColumnIndexOrThrow(_stmt, "babyId")
      val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfStartMillis: Int = getColumnIndexOrThrow(_stmt, "startMillis")
      val _columnIndexOfEndMillis: Int = getColumnIndexOrThrow(_stmt, "endMillis")
      val _columnIndexOfMilkMl: Int = getColumnIndexOrThrow(_stmt, "milkMl")
      val _columnIndexOfMilkKind: Int = getColumnIndexOrThrow(_stmt, "milkKind")
      val _columnIndexOfDiaperKind: Int = getColumnIndexOrThrow(_stmt, "diaperKind")
      val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
      val _columnIndexOfCreatedMillis: Int = getColumnIndexOrThrow(_stmt, "createdMillis")
      val _columnIndexOfUpdatedMillis: Int = getColumnIndexOrThrow(_stmt, "updatedMillis")
      val _result: MutableList<RecordEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: RecordEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpBabyId: String
        _tmpBabyId = _stmt.getText(_columnIndexOfBabyId)
        val _tmpKind: String
        _tmpKind = _stmt.getText(_columnIndexOfKind)
        val _tmpStartMillis: Long
        _tmpStartMillis = _stmt.getLong(_columnIndexOfStartMillis)
        val _tmpEndMillis: Long?
        if (_stmt.isNull(_columnIndexOfEndMillis)) {
          _tmpEndMillis = null
        } else {
          _tmpEndMillis = _stmt.getLong(_columnIndexOfEndMillis)
        }
        val _tmpMilkMl: Int?
        if (_stmt.isNull(_columnIndexOfMilkMl)) {
          _tmpMilkMl = null
        } else {
          _tmpMilkMl = _stmt.getLong(_columnIndexOfMilkMl).toInt()
        }
        val _tmpMilkKind: String?
        if (_stmt.isNull(_columnIndexOfMilkKind)) {
          _tmpMilkKind = null
        } else {
          _tmpMilkKind = _stmt.getText(_columnIndexOfMilkKind)
        }
        val _tmpDiaperKind: String?
        if (_stmt.isNull(_columnIndexOfDiaperKind)) {
          _tmpDiaperKind = null
        } else {
          _tmpDiaperKind = _stmt.getText(_columnIndexOfDiaperKind)
        }
        val _tmpNote: String
        _tmpNote = _stmt.getText(_columnIndexOfNote)
        val _tmpCreatedMillis: Long
        _tmpCreatedMillis = _stmt.getLong(_columnIndexOfCreatedMillis)
        val _tmpUpdatedMillis: Long
        _tmpUpdatedMillis = _stmt.getLong(_columnIndexOfUpdatedMillis)
        _item = RecordEntity(_tmpId,_tmpBabyId,_tmpKind,_tmpStartMillis,_tmpEndMillis,_tmpMilkMl,_tmpMilkKind,_tmpDiaperKind,_tmpNote,_tmpCreatedMillis,_tmpUpdatedMillis)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun exportPage(afterId: String?, pageSize: Int): List<RecordEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM records WHERE (? IS NULL OR id > ?) ORDER BY id ASC LIMIT ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      if (afterId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, afterId)
      }
      _argIndex = 2
      if (afterId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, afterId)
      }
      _argIndex = 3
      _stmt.bindLong(_argIndex, pageSize.toLong())
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfBabyId: Int = getColumnIndexOrThrow(_stmt, "babyId")
      val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfStartMillis: Int = getColumnIndexOrThrow(_stmt, "startMillis")
      val _columnIndexOfEndMillis: Int = getColumnIndexOrThrow(_stmt, "endMillis")
      val _columnIndexOfMilkMl: Int = getColumnIndexOrThrow(_stmt, "milkMl")
      val _columnIndexOfMilkKind: Int = getColumnIndexOrThrow(_stmt, "milkKind")
      val _columnIndexOfDiaperKind: Int = getColumnIndexOrThrow(_stmt, "diaperKind")
      val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
      val _columnIndexOfCreatedMillis: Int = getColumnIndexOrThrow(_stmt, "createdMillis")
      val _columnIndexOfUpdatedMillis: Int = getColumnIndexOrThrow(_stmt, "updatedMillis")
      val _result: MutableList<RecordEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: RecordEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpBabyId: String
        _tmpBabyId = _stmt.getText(_columnIndexOfBabyId)
        val _tmpKind: String
        _tmpKind = _stmt.getText(_columnIndexOfKind)
        val _tmpStartMillis: Long
        _tmpStartMillis = _stmt.getLong(_columnIndexOfStartMillis)
        val _tmpEndMillis: Long?
        if (_stmt.isNull(_columnIndexOfEndMillis)) {
          _tmpEndMillis = null
        } else {
          _tmpEndMillis = _stmt.getLong(_columnIndexOfEndMillis)
        }
        val _tmpMilkMl: Int?
        if (_stmt.isNull(_columnIndexOfMilkMl)) {
          _tmpMilkMl = null
        } else {
          _tmpMilkMl = _stmt.getLong(_columnIndexOfMilkMl).toInt()
        }
        val _tmpMilkKind: String?
        if (_stmt.isNull(_columnIndexOfMilkKind)) {
          _tmpMilkKind = null
        } else {
          _tmpMilkKind = _stmt.getText(_columnIndexOfMilkKind)
        }
        val _tmpDiaperKind: String?
        if (_stmt.isNull(_columnIndexOfDiaperKind)) {
          _tmpDiaperKind = null
        } else {
          _tmpDiaperKind = _stmt.getText(_columnIndexOfDiaperKind)
        }
        val _tmpNote: String
        _tmpNote = _stmt.getText(_columnIndexOfNote)
        val _tmpCreatedMillis: Long
        _tmpCreatedMillis = _stmt.getLong(_columnIndexOfCreatedMillis)
        val _tmpUpdatedMillis: Long
        _tmpUpdatedMillis = _stmt.getLong(_columnIndexOfUpdatedMillis)
        _item = RecordEntity(_tmpId,_tmpBabyId,_tmpKind,_tmpStartMillis,_tmpEndMillis,_tmpMilkMl,_tmpMilkKind,_tmpDiaperKind,_tmpNote,_tmpCreatedMillis,_tmpUpdatedMillis)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun record(id: String): RecordEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM records WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfBabyId: Int = getColumnIndexOrThrow(_stmt, "babyId")
      val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfStartMillis: Int = getColumnIndexOrThrow(_stmt, "startMillis")
      val _columnIndexOfEndMillis: Int = getColumnIndexOrThrow(_stmt, "endMillis")
      val _columnIndexOfMilkMl: Int = getColumnIndexOrThrow(_stmt, "milkMl")
      val _columnIndexOfMilkKind: Int = getColumnIndexOrThrow(_stmt, "milkKind")
      val _columnIndexOfDiaperKind: Int = getColumnIndexOrThrow(_stmt, "diaperKind")
      val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
      val _columnIndexOfCreatedMillis: Int = getColumnIndexOrThrow(_stmt, "createdMillis")
      val _columnIndexOfUpdatedMillis: Int = getColumnIndexOrThrow(_stmt, "updatedMillis")
      val _result: RecordEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpBabyId: String
        _tmpBabyId = _stmt.getText(_columnIndexOfBabyId)
        val _tmpKind: String
        _tmpKind = _stmt.getText(_columnIndexOfKind)
        val _tmpStartMillis: Long
        _tmpStartMillis = _stmt.getLong(_columnIndexOfStartMillis)
        val _tmpEndMillis: Long?
        if (_stmt.isNull(_columnIndexOfEndMillis)) {
          _tmpEndMillis = null
        } else {
          _tmpEndMillis = _stmt.getLong(_columnIndexOfEndMillis)
        }
        val _tmpMilkMl: Int?
        if (_stmt.isNull(_columnIndexOfMilkMl)) {
          _tmpMilkMl = null
        } else {
          _tmpMilkMl = _stmt.getLong(_columnIndexOfMilkMl).toInt()
        }
        val _tmpMilkKind: String?
        if (_stmt.isNull(_columnIndexOfMilkKind)) {
          _tmpMilkKind = null
        } else {
          _tmpMilkKind = _stmt.getText(_columnIndexOfMilkKind)
        }
        val _tmpDiaperKind: String?
        if (_stmt.isNull(_columnIndexOfDiaperKind)) {
          _tmpDiaperKind = null
        } else {
          _tmpDiaperKind = _stmt.getText(_columnIndexOfDiaperKind)
        }
        val _tmpNote: String
        _tmpNote = _stmt.getText(_columnIndexOfNote)
        val _tmpCreatedMillis: Long
        _tmpCreatedMillis = _stmt.getLong(_columnIndexOfCreatedMillis)
        val _tmpUpdatedMillis: Long
        _tmpUpdatedMillis = _stmt.getLong(_columnIndexOfUpdatedMillis)
        _result = RecordEntity(_tmpId,_tmpBabyId,_tmpKind,_tmpStartMillis,_tmpEndMillis,_tmpMilkMl,_tmpMilkKind,_tmpDiaperKind,_tmpNote,_tmpCreatedMillis,_tmpUpdatedMillis)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun delete(id: String, babyId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM records WHERE id = ? AND babyId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _argIndex = 2
      _stmt.bindText(_argIndex, babyId)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteBaby(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM baby"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
