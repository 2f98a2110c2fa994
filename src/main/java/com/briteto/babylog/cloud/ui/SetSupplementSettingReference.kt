/*
 * Wraps ReminderCoordinator.setSupplementSetting as a suspend function value taking scope,
 * canonical name and setting, and forwards each call unchanged.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.supplements.SupplementReminderSetting
import com.briteto.babylog.cloud.supplements.SupplementScope
import com.briteto.babylog.reminders.ReminderCoordinator

private class SetSupplementSettingReference(
    private val receiver: ReminderCoordinator,
) : suspend (SupplementScope, String, SupplementReminderSetting) -> Unit {
    /**
     * The result of setSupplementSetting is returned as-is, as Unit.
     */
    override suspend fun invoke(
        scope: SupplementScope,
        canonicalName: String,
        setting: SupplementReminderSetting,
    ) = receiver.setSupplementSetting(scope, canonicalName, setting)
}
