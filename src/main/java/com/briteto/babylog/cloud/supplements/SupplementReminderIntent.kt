/*
 * Ties a reminder change to one request and plan; a null setting means the reminder is removed.
 */
package com.briteto.babylog.cloud.supplements

data class SupplementReminderIntent(
    val requestId: String,
    val planId: String,
    val setting: SupplementReminderSetting?,
) {
    override fun toString(): String = "SupplementReminderIntent(contents=redacted)"
}
