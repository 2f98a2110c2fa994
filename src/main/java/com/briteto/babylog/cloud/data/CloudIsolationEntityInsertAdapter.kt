/*
 * Writes CloudIsolationEntity rows into cloud_isolation, replacing any row whose key clashes. The
 * five binds follow the column list of the insert by position.
 */
package com.briteto.babylog.cloud.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.briteto.babylog.cloud.offline.CloudIsolationEntity

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
internal class CloudIsolationEntityInsertAdapter :
    EntityInsertAdapter<CloudIsolationEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `cloud_isolation` (`environment`,`userId`,`babyId`,`reason`,`rejectedOperationId`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CloudIsolationEntity) {
    statement.bindText(1, entity.environment)
    statement.bindText(2, entity.userId)
    statement.bindText(3, entity.babyId)
    statement.bindText(4, entity.reason)
    // rejectedOperationId is optional, so a null value is bound as SQL NULL, which isolations()
    // turns back into null through its isNull check.
    val _tmpRejectedOperationId: String? = entity.rejectedOperationId
    if (_tmpRejectedOperationId == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpRejectedOperationId)
    }
  }
}
