/*
 * Writes ScopedCloudEventEntity rows into cloud_scoped_events, binding environment, user, baby, id
 * and the raw JSON in that order. A row whose key clashes replaces the old one, and saveRows sends
 * a whole list through this adapter in one transaction.
 */
package com.briteto.babylog.cloud.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.briteto.babylog.cloud.offline.ScopedCloudEventEntity

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
internal class ScopedCloudEventEntityInsertAdapter :
    EntityInsertAdapter<ScopedCloudEventEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `cloud_scoped_events` (`environment`,`userId`,`babyId`,`id`,`rawJson`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ScopedCloudEventEntity) {
    statement.bindText(1, entity.environment)
    statement.bindText(2, entity.userId)
    statement.bindText(3, entity.babyId)
    statement.bindText(4, entity.id)
    statement.bindText(5, entity.rawJson)
  }
}
