/*
 * A reminder's kind, time, delivered flag and optional resource reference.
 */
package com.briteto.babylog.reminders

import java.time.Instant

data class ReminderItem(
    val kind: ReminderKind,
    val at: Instant,
    val delivered: Boolean,
    val resourceId: String? = null,
    val resourceRevision: String? = null,
)
