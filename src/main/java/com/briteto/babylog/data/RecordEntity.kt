/*
 * Flattens a domain Record into a records row and back: enums are stored by name, instants as
 * epoch milliseconds, and optional fields stay null.
 */
package com.briteto.babylog.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.briteto.babylog.domain.DiaperKind
import com.briteto.babylog.domain.MilkKind
import com.briteto.babylog.domain.Record
import com.briteto.babylog.domain.RecordKind
import java.time.Instant

@Entity(tableName = "records")
data class RecordEntity(
    @PrimaryKey val id: String,
    val babyId: String,
    val kind: String,
    val startMillis: Long,
    val endMillis: Long?,
    val milkMl: Int?,
    val milkKind: String?,
    val diaperKind: String?,
    val note: String,
    val createdMillis: Long,
    val updatedMillis: Long,
) {
    /**
     * valueOf throws IllegalArgumentException when a stored name matches no enum constant, so
     * renaming a constant breaks reading older rows.
     */
    fun domain() = Record(id, babyId, RecordKind.valueOf(kind), Instant.ofEpochMilli(startMillis), endMillis?.let { Instant.ofEpochMilli(it) }, milkMl, milkKind?.let { MilkKind.valueOf(it) }, diaperKind?.let { DiaperKind.valueOf(it) }, note, Instant.ofEpochMilli(createdMillis), Instant.ofEpochMilli(updatedMillis))
    /**
     * Millisecond storage drops finer precision: an Instant with 1_500_000 nanos reads back with
     * 1_000_000.
     */
    companion object { fun from(r: Record) = RecordEntity(r.id, r.babyId, r.kind.name, r.start.toEpochMilli(), r.end?.toEpochMilli(), r.milkMl, r.milkKind?.name, r.diaperKind?.name, r.note, r.createdAt.toEpochMilli(), r.updatedAt.toEpochMilli()) }
}
