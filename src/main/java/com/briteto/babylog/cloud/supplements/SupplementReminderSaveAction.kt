/*
 * Saves one plan's reminder setting, reschedules reminders, and reports the outcome through the
 * revision, error and busy states that the caller passes in. Each state write first checks that
 * the controller still shows the captured scope. A save that finishes after a scope switch
 * therefore leaves the new scope's UI untouched.
 */
package com.briteto.babylog.cloud.supplements

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.ui.CloudViewModel
import java.util.concurrent.CancellationException

internal class SupplementReminderSaveAction(
    private val model: CloudViewModel,
    private val scope: SupplementScope,
    private val plan: SupplementPlan,
    private val setting: SupplementReminderSetting,
    private val controller: FreeSupplementsController,
    private val reminderRevision: MutableIntState,
    private val reminderError: MutableState<String?>,
    private val reminderBusy: MutableState<Boolean>,
) {
    suspend fun save() {
        try {
            model.reminders.setSupplementSetting(scope, plan.id, setting)
            if (controller.state.value.scope == scope) {
                model.rescheduleSupplementReminders()
                if (controller.state.value.scope == scope) reminderRevision.intValue += 1
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that it propagates instead of showing the retry error.
            throw cancelled
        } catch (_: Exception) {
            if (controller.state.value.scope == scope) reminderError.value = "提醒暂未保存，请重试。"
        } finally {
            if (controller.state.value.scope == scope) reminderBusy.value = false
        }
    }
}
