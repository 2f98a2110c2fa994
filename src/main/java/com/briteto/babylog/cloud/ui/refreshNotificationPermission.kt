/*
 * Delegates a permission refresh to the view model's reminders component.
 */
package com.briteto.babylog.cloud.ui

internal suspend fun refreshNotificationPermission(model: CloudViewModel) {
    model.reminders.refreshPermission()
}
