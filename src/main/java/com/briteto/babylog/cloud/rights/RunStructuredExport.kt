/*
 * Runs one structured export for the requested login and baby, writing through a SAF destination,
 * and reports the event count only if that selection is still current. Failures become an error
 * message, and the finally block always clears busy and the job handle.
 */
package com.briteto.babylog.cloud.rights

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.briteto.babylog.cloud.data.CloudIdentity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

@Suppress("LongParameterList")
internal suspend fun runStructuredExport(
    repository: RightsRepository,
    requested: PendingStructuredExport,
    context: Context,
    uri: Uri,
    currentSelection: State<Pair<CloudIdentity, String?>>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    exportJob: MutableState<Job?>,
) {
    try {
        val directory = RightsExportStorage.directory(
            context,
            requested.identity,
        )
        val receipt = repository.exportStructured(
            requested.babyId,
            directory,
            SafExportDestination(context, uri),
            requested.identity,
        )
        // Only report success while the same login and baby are still selected.
        val selectionChanged = currentSelection.value !=
            requested.identity to requested.babyId
        if (!selectionChanged) {
            notice.value =
                "已保存宝宝档案与 ${receipt.eventCount} 条云端记录。照片文件和 " +
                    "AI 报告不在本次导出范围内。"
        }
    } catch (cancellation: CancellationException) {
        // Cancellation is caught before the general Exception handler so it never becomes an error
        // message, and rethrowing keeps the coroutine cancelled.
        notice.value = "导出已取消，未保留本次创建的文件。"
        throw cancellation
    } catch (failure: Exception) {
        error.value = rightsMessage(failure)
    } finally {
        busy.value = false
        exportJob.value = null
    }
}
