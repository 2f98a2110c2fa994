/*
 * Stores one baby profile and its care records in a local Room database and exposes both as
 * domain-model flows. Each write runs inside a single database transaction, so the permission
 * check, the validation and the reads it compares against all see the same state as the write.
 * Rule failures surface as IllegalArgumentException from require, with text from RecordRules or a
 * fixed message.
 */
package com.briteto.babylog.data

import androidx.room.withTransaction
import com.briteto.babylog.domain.Baby
import com.briteto.babylog.domain.Record
import com.briteto.babylog.domain.RecordRules
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The clock supplies both "now" for validation and the zone used to turn stored epoch millis into
 * dates; canCollect is checked by both save methods, not by delete or eraseAll.
 */
class LocalRepository(
    private val db: LocalDatabase,
    private val clock: Clock = Clock.systemDefaultZone(),
    private val canCollect: () -> Boolean = { true }
) : RecordRepository {
    private val dao = db.dao()

    override val baby: Flow<Baby?> = dao.observeBaby().map { it?.domain() }
    override val records: Flow<List<Record>> = dao.observeRecords().map { rows -> rows.map { it.domain() } }

    override suspend fun saveBaby(name: String, birthday: LocalDate) {
        db.withTransaction {
            require(canCollect()) { "请先确认本机记录的隐私与照护授权说明" }
            val error = RecordRules.babyError(name, birthday, LocalDate.now(clock))
            require(error == null) { error.orEmpty() }
            val old = dao.baby()
            // Takes the earliest startMillis from dao.records() and converts it to a calendar date
            // in the clock's zone. A record dated the same day as the birthday still passes,
            // because only a strictly earlier date fails.
            val firstOld = dao.records().minOfOrNull { it.startMillis }?.let { Instant.ofEpochMilli(it).atZone(clock.zone).toLocalDate() }
            require(firstOld == null || !firstOld.isBefore(birthday)) { "已有记录早于这个出生日期，请先核对日期或记录" }
            // Keeps the stored id when a profile already exists, so saving again targets the same
            // row; a new UUID is made only for the first profile.
            dao.saveBaby(
                BabyEntity(
                    id = old?.id ?: UUID.randomUUID().toString(),
                    name = name.trim(),
                    birthDate = birthday.toString()
                )
            )
        }
    }

    override suspend fun save(record: Record, editing: Boolean) {
        db.withTransaction {
            require(canCollect()) { "请先确认本机记录的隐私与照护授权说明" }
            val baby = dao.baby()?.domain() ?: throw IllegalArgumentException("请先创建宝宝档案")
            val error = RecordRules.error(record, baby, clock.instant(), clock.zone)
            require(error == null) { error.orEmpty() }
            val existing = dao.record(record.id)
            if (editing) {
                require(existing != null && existing.babyId == baby.id) { "这条记录已被删除，请返回后重试" }
                require(existing.kind == record.kind.name) { "编辑时不能更换记录类型" }
                // Keeps the stored createdAt and stamps updatedAt with the clock; if no row was
                // updated, changed is 0 and the require throws.
                val changed = dao.update(RecordEntity.from(record.copy(createdAt = Instant.ofEpochMilli(existing.createdMillis), updatedAt = clock.instant())))
                require(changed == 1)
            } else {
                require(existing == null) { "这条记录已经保存，请返回查看" }
                dao.insert(RecordEntity.from(record.copy(createdAt = clock.instant(), updatedAt = clock.instant())))
            }
        }
    }

    override suspend fun delete(record: Record) {
        db.withTransaction {
            val baby = dao.baby()
            require(baby?.id == record.babyId) { "这条记录不属于当前宝宝" }
            // Uses check, so a missing row throws IllegalStateException rather than
            // IllegalArgumentException.
            check(dao.delete(record.id, record.babyId) == 1) { "这条记录已不存在，请刷新后查看" }
        }
    }

    override suspend fun eraseAll() {
        db.withTransaction { dao.deleteBaby() }
    }
}
