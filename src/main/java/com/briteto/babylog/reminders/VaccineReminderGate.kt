/*
 * Lists the three outcomes a vaccine reminder check can return.
 */
package com.briteto.babylog.reminders

internal enum class VaccineReminderGate {
    ALLOWED,
    STALE,
    RETRY
}
