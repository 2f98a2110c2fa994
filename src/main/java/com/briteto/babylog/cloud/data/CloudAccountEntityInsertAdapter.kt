/*
 * Writes one CloudAccountEntity into cloud_accounts, binding environment, userId and babiesJson in
 * the column order of the insert; a row whose key clashes with a stored one replaces it instead of
 * failing.
 */
package com.briteto.babylog.cloud.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.briteto.babylog.cloud.offline.CloudAccountEntity

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
internal class CloudAccountEntityInsertAdapter : EntityInsertAdapter<CloudAccountEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `cloud_accounts` (`environment`,`userId`,`babiesJson`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CloudAccountEntity) {
    statement.bindText(1, entity.environment)
    statement.bindText(2, entity.userId)
    statement.bindText(3, entity.babiesJson)
  }
}
