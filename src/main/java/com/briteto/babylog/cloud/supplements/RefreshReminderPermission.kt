/*
 * Suspends until the view model's reminders object finishes refreshing its permission.
 */
package com.briteto.babylog.cloud.supplements

import com.briteto.babylog.cloud.ui.CloudViewModel

internal suspend fun refreshReminderPermission(model: CloudViewModel) {
    model.reminders.refreshPermission()
}
