/*
 * Holds one supplement reminder setting, keyed by account, session, baby and plan, and rejects
 * malformed identifiers when it is built.
 */
package com.briteto.babylog.reminders

import java.time.LocalTime
import java.util.UUID

import kotlin.text.Regex

internal data class SupplementReminderPreference(
    val accountHash: String,
    val sessionHash: String,
    val babyId: String,
    val planId: String,
    val enabled: Boolean,
    val time: LocalTime
) {
    init {
        // Both hashes must be exactly 64 lowercase hex characters.
        require(accountHash.matches(Regex("[a-f0-9]{64}")) && sessionHash.matches(Regex("[a-f0-9]{64}")))
        // The round trip accepts only canonical lowercase hyphenated UUIDs.
        require(UUID.fromString(babyId).toString() == babyId && UUID.fromString(planId).toString() == planId)
    }

    /**
     * Keeps identifiers out of logs.
     */
    override fun toString(): String = "SupplementReminderPreference(contents=redacted)"
}
