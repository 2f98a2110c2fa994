/*
 * Runs the periodic refresh as a WorkManager coroutine job through the application's
 * widgetCoordinator and turns its outcome into a WorkManager Result.
 */
package com.briteto.babylog.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class WidgetRefreshWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        // If the application context does not implement WidgetRuntimeOwner, the job reports
        // success and so is never retried.
        val app = applicationContext as? WidgetRuntimeOwner
            ?: return Result.success()
        return try {
            when (app.widgetCoordinator.runPeriodicRefresh()) {
                WidgetRefreshOutcome.DONE -> Result.success()
                WidgetRefreshOutcome.RETRY -> Result.retry()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a stopped job is not turned into a retry.
            throw e
        } catch (e: Exception) {
            // Any other failure asks WorkManager to retry later.
            Result.retry()
        }
    }
}
