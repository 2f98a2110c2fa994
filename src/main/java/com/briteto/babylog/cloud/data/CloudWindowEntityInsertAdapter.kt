/*
 * Stores a CloudWindowEntity in cloud_windows with INSERT OR REPLACE across eleven columns, and
 * the bind indices follow the column order one to one.
 */
package com.briteto.babylog.cloud.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.briteto.babylog.cloud.offline.CloudWindowEntity

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
internal class CloudWindowEntityInsertAdapter : EntityInsertAdapter<CloudWindowEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `cloud_windows` (`environment`,`userId`,`babyId`,`cursor`,`nextJson`,`upperJson`,`hasMore`,`windowIndex`,`role`,`offlineEligible`,`epoch`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CloudWindowEntity) {
    statement.bindText(1, entity.environment)
    statement.bindText(2, entity.userId)
    statement.bindText(3, entity.babyId)
    // cursor, nextJson, upperJson and epoch may be null and are bound as SQL NULL, which window()
    // reads back as null through isNull checks.
    val _tmpCursor: String? = entity.cursor
    if (_tmpCursor == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpCursor)
    }
    val _tmpNextJson: String? = entity.nextJson
    if (_tmpNextJson == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpNextJson)
    }
    val _tmpUpperJson: String? = entity.upperJson
    if (_tmpUpperJson == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpUpperJson)
    }
    // hasMore and offlineEligible become integers, 1 for true and 0 for false.
    val _tmp: Int = if (entity.hasMore) 1 else 0
    statement.bindLong(7, _tmp.toLong())
    // windowIndex is an Int widened to Long for binding. window() narrows it back with toInt, so
    // values written here come back unchanged.
    statement.bindLong(8, entity.windowIndex.toLong())
    statement.bindText(9, entity.role)
    val _tmp_1: Int = if (entity.offlineEligible) 1 else 0
    statement.bindLong(10, _tmp_1.toLong())
    val _tmpEpoch: Long? = entity.epoch
    if (_tmpEpoch == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, _tmpEpoch)
    }
  }
}
