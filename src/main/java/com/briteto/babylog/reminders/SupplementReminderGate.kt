/*
 * Four gate outcomes for supplement reminders; declaration order fixes each constant's ordinal.
 */
package com.briteto.babylog.reminders

enum class SupplementReminderGate {
    ALLOWED,
    COMPLETE,
    STALE,
    RETRY,
}
