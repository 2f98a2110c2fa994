/*
 * Turns a CloudOutboxEntity into one INSERT OR REPLACE into cloud_outbox with nineteen
 * placeholders, so saving an operation under a clashing key overwrites it. bind fills placeholder
 * n with the n-th column named in createQuery. Adding, removing or reordering a column means
 * changing both the column list and every later index. operations() looks columns up by name and
 * throws if one is absent from the table.
 */
package com.briteto.babylog.cloud.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.briteto.babylog.cloud.offline.CloudOutboxEntity

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
internal class CloudOutboxEntityInsertAdapter : EntityInsertAdapter<CloudOutboxEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `cloud_outbox` (`environment`,`userId`,`babyId`,`id`,`eventId`,`kind`,`expectedVersion`,`epoch`,`route`,`body`,`localJson`,`baseJson`,`state`,`attempted`,`createdMillis`,`remoteJson`,`retryAtMillis`,`dependencyId`,`wireReady`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CloudOutboxEntity) {
    statement.bindText(1, entity.environment)
    statement.bindText(2, entity.userId)
    statement.bindText(3, entity.babyId)
    statement.bindText(4, entity.id)
    statement.bindText(5, entity.eventId)
    statement.bindText(6, entity.kind)
    // expectedVersion, baseJson, remoteJson, retryAtMillis and dependencyId are the nullable
    // fields, and each null value goes in as SQL NULL rather than as text or a number.
    val _tmpExpectedVersion: Long? = entity.expectedVersion
    if (_tmpExpectedVersion == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpExpectedVersion)
    }
    statement.bindLong(8, entity.epoch)
    statement.bindText(9, entity.route)
    statement.bindText(10, entity.body)
    statement.bindText(11, entity.localJson)
    val _tmpBaseJson: String? = entity.baseJson
    if (_tmpBaseJson == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpBaseJson)
    }
    statement.bindText(13, entity.state)
    // attempted and wireReady are stored as 1 or 0; for example, attempted = true binds 1 at index
    // 14.
    val _tmp: Int = if (entity.attempted) 1 else 0
    statement.bindLong(14, _tmp.toLong())
    statement.bindLong(15, entity.createdMillis)
    val _tmpRemoteJson: String? = entity.remoteJson
    if (_tmpRemoteJson == null) {
      statement.bindNull(16)
    } else {
      statement.bindText(16, _tmpRemoteJson)
    }
    val _tmpRetryAtMillis: Long? = entity.retryAtMillis
    if (_tmpRetryAtMillis == null) {
      statement.bindNull(17)
    } else {
      statement.bindLong(17, _tmpRetryAtMillis)
    }
    val _tmpDependencyId: String? = entity.dependencyId
    if (_tmpDependencyId == null) {
      statement.bindNull(18)
    } else {
      statement.bindText(18, _tmpDependencyId)
    }
    val _tmp_1: Int = if (entity.wireReady) 1 else 0
    statement.bindLong(19, _tmp_1.toLong())
  }
}
