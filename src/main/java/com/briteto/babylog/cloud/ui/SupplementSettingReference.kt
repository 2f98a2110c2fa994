/*
 * Wraps ReminderCoordinator.supplementSetting as a plain, non-suspend function value that looks up
 * a reminder setting by scope and canonical name.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.supplements.SupplementReminderSetting
import com.briteto.babylog.cloud.supplements.SupplementScope
import com.briteto.babylog.reminders.ReminderCoordinator

private class SupplementSettingReference(
    private val receiver: ReminderCoordinator,
) : (SupplementScope, String) -> SupplementReminderSetting {
    /**
     * Forwards every call without caching.
     */
    override fun invoke(
        scope: SupplementScope,
        canonicalName: String,
    ) = receiver.supplementSetting(scope, canonicalName)
}
