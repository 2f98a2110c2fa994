/*
 * Suspend callback that refreshes the reminder permission through the view model; the scope
 * argument is ignored.
 */
package com.briteto.babylog.cloud.ui

import kotlinx.coroutines.CoroutineScope

private class RefreshReminderPermission(
    private val model: CloudViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(it: CoroutineScope) {
        model.reminders.refreshPermission()
    }
}
