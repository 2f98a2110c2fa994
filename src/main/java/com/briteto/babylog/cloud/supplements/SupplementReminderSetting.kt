/*
 * Holds a reminder choice, which defaults to disabled at 09:00.
 */
package com.briteto.babylog.cloud.supplements

import java.time.LocalTime

data class SupplementReminderSetting(
    val enabled: Boolean = false,
    val time: LocalTime = LocalTime.of(9, 0),
)
