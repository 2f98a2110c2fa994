/*
 * A stored reminder keyed by hashed account, hashed session and baby, whose init enforces
 * validateReminderResource, so a bad kind and resource pairing throws.
 */
package com.briteto.babylog.reminders

import java.time.Instant

data class ReminderEntry(
    val id: String,
    val accountHash: String,
    val sessionHash: String,
    val babyId: String,
    val kind: ReminderKind,
    val at: Instant,
    val status: ReminderStatus = ReminderStatus.QUEUED,
    val resourceId: String? = null,
    val resourceRevision: String? = null,
) {
    init {
        validateReminderResource(kind, resourceId, resourceRevision)
    }

    /**
     * Supplement entries append their own id, so entries sharing a resource still get distinct
     * names.
     */
    val workName: String
        get() = reminderWorkName(accountHash, sessionHash, babyId, kind, resourceId) +
            if (kind == ReminderKind.SUPPLEMENT) "-$id" else ""

    /**
     * Keeps ids, hashes and times out of the text.
     */
    override fun toString(): String = "ReminderEntry(kind=$kind, status=$status, scope=redacted)"
}
