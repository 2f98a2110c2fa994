/*
 * Runs one scheduled reminder by passing its id to the application's reminder coordinator and
 * mapping the outcome to a WorkManager result.
 */
package com.briteto.babylog.reminders

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.UUID
import java.util.concurrent.CancellationException

class ReminderWorker(context: Context, parameters: WorkerParameters)
    : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val id = inputData.getString("reminder_id") ?: return Result.success()
        // A missing or non-canonical id ends the work as success, so it is not retried.
        if (runCatching { UUID.fromString(id).toString() != id }.getOrDefault(true)) return Result.success()
        val owner = applicationContext as? ReminderRuntimeOwner ?: return Result.failure()
        return try {
            when (owner.reminderCoordinator.deliver(id)) {
                ReminderDelivery.DONE -> Result.success()
                ReminderDelivery.RETRY -> Result.retry()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
