/*
 * Holds the single baby row, keyed by slot 1 by default; domain() parses birthDate as an ISO date.
 */
package com.briteto.babylog.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.briteto.babylog.domain.Baby
import java.time.LocalDate

@Entity(tableName = "baby")
data class BabyEntity(@PrimaryKey val slot: Int = 1, val id: String, val name: String, val birthDate: String) {
    fun domain() = Baby(id, name, LocalDate.parse(birthDate))
}
