/*
 * Room queries over the records and baby tables. Records are upserted, updated, read by id, listed
 * newest-first as a one-off list or a live Flow, paged by id for export, and deleted only when
 * both id and baby match. The baby table is only read, written and cleared through slot 1.
 */
package com.briteto.babylog.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LocalDao {
    /**
     * REPLACE makes an insert with an existing id overwrite that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(record: RecordEntity)
    /**
     * Returns the number of rows changed, so 0 means no row had this id.
     */
    @Update suspend fun update(record: RecordEntity): Int
    @Query("SELECT * FROM records WHERE id=:id LIMIT 1") suspend fun record(id: String): RecordEntity?
    @Query("SELECT * FROM records ORDER BY startMillis DESC") fun observeRecords(): Flow<List<RecordEntity>>
    @Query("SELECT * FROM records ORDER BY startMillis DESC") suspend fun records(): List<RecordEntity>
    /** Paged export ordered by id, starting after [afterId], or from the first record when it is null. */
    @Query("SELECT * FROM records WHERE (:afterId IS NULL OR id > :afterId) ORDER BY id ASC LIMIT :pageSize") suspend fun exportPage(afterId: String?, pageSize: Int): List<RecordEntity>
    /**
     * Returns the deleted row count, which is 0 when the id belongs to another baby.
     */
    @Query("DELETE FROM records WHERE id=:id AND babyId=:babyId") suspend fun delete(id: String, babyId: String): Int
    @Query("SELECT * FROM baby WHERE slot=1 LIMIT 1") fun observeBaby(): Flow<BabyEntity?>
    @Query("SELECT * FROM baby WHERE slot=1 LIMIT 1") suspend fun baby(): BabyEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveBaby(baby: BabyEntity)
    @Query("DELETE FROM baby WHERE slot=1") suspend fun deleteBaby()
}
