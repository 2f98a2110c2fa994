/*
 * Describes one catalog vaccine: a stable id, a display name, and lookup alternatives.
 */
package com.briteto.babylog.cloud.model

data class GrowthVaccinePreset(
    val id: String,
    val name: String,
    val aliases: List<String> = emptyList(),
    val searchAliases: List<String> = emptyList()
)
