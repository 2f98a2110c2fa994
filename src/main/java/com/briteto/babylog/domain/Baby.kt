/*
 * Identifies a baby by id, with its name and birth date.
 */
package com.briteto.babylog.domain

import java.time.LocalDate

data class Baby(
    val id: String,
    val name: String,
    val birthDate: LocalDate,
)
