/*
 * Saves a CloudSessionEntity into cloud_sessions, replacing any row whose key clashes. session()
 * reads the sessionId column back by environment and user.
 */
package com.briteto.babylog.cloud.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.briteto.babylog.cloud.offline.CloudSessionEntity

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
internal class CloudSessionEntityInsertAdapter : EntityInsertAdapter<CloudSessionEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `cloud_sessions` (`environment`,`userId`,`sessionId`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CloudSessionEntity) {
    statement.bindText(1, entity.environment)
    statement.bindText(2, entity.userId)
    statement.bindText(3, entity.sessionId)
  }
}
