/*
 * Declares live Flows of records and the baby, plus suspend calls to save, delete, set the baby
 * and erase all.
 */
package com.briteto.babylog.data

import com.briteto.babylog.domain.Baby
import com.briteto.babylog.domain.Record
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

interface RecordRepository {
    val records: Flow<List<Record>>
    val baby: Flow<Baby?>
    suspend fun save(record: Record, editing: Boolean)
    suspend fun delete(record: Record)
    suspend fun saveBaby(name: String, birthday: LocalDate)
    suspend fun eraseAll()
}
