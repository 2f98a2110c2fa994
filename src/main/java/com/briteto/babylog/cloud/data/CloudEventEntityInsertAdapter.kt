/*
 * Writes CloudEventEntity rows into cloud_events with INSERT OR REPLACE, so saving an event again
 * overwrites the stored row whose key clashes with it.
 */
package com.briteto.babylog.cloud.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
internal class CloudEventEntityInsertAdapter : EntityInsertAdapter<CloudEventEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `cloud_events` (`userId`,`babyId`,`id`,`version`,`deleted`,`rawJson`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CloudEventEntity) {
    statement.bindText(1, entity.userId)
    statement.bindText(2, entity.babyId)
    statement.bindText(3, entity.id)
    statement.bindLong(4, entity.version)
    // SQLite has no boolean type, so deleted is stored as 1 or 0, and scoped() reads any non-zero
    // value back as true.
    val _tmp: Int = if (entity.deleted) 1 else 0
    statement.bindLong(5, _tmp.toLong())
    statement.bindText(6, entity.rawJson)
  }
}
