/*
 * Immutable screen snapshot that starts loading with no baby or records; today defaults to the
 * date when the instance is built, and copy() keeps it.
 */
package com.briteto.babylog.ui

import com.briteto.babylog.domain.Baby
import com.briteto.babylog.domain.Record
import java.time.LocalDate

data class LocalState(
    val loading: Boolean = true,
    val baby: Baby? = null,
    val records: List<Record> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
    val fatal: Boolean = false,
    val saved: Int = 0,
    val today: LocalDate = java.time.LocalDate.now(),
)
