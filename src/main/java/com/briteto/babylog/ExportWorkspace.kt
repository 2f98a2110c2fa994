/*
 * Exports the local workspace through the exporter to a user-picked Storage Access Framework
 * destination, with exporting raised for the whole call and cleared in finally. A null expected
 * value aborts that destination and asks the user to pick again.
 */
package com.briteto.babylog

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.rights.RightsException
import com.briteto.babylog.cloud.rights.RightsFailure
import com.briteto.babylog.cloud.rights.SafExportDestination
import com.briteto.babylog.privacy.LocalWorkspaceExporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun exportWorkspace(
    activity: MainActivity,
    uri: Uri,
    expected: String?,
    exporter: LocalWorkspaceExporter,
    exporting: MutableState<Boolean>,
    message: MutableState<String?>
) {
    exporting.value = true
    try {
        if (expected == null) {
            withContext(Dispatchers.IO) {
                SafExportDestination(activity, uri).abort()
            }
            message.value = "导出已取消，请重新选择本机资料。"
            return
        }
        // The exporter stages its work in this cache folder and is given a new destination for the
        // same uri.
        val workDirectory = File(activity.cacheDir, "local-rights-export")
        val count = exporter.export(
            workDirectory,
            SafExportDestination(activity, uri),
            expected
        )
        message.value = "已导出本机宝宝档案和${count}条记录。"
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        // Only a RightsException whose failure is CLEANUP asks the user to delete the files
        // created at the chosen location. Any other exception makes the cast yield null, so the
        // generic retry message is shown.
        val cleanup = cause as? RightsException
        message.value = if (cleanup?.failure == RightsFailure.CLEANUP) {
            "导出未完成，请到选择的位置检查并删除本次创建的文件。"
        } else {
            "导出未完成，请保留本机数据并重试。"
        }
    } finally {
        exporting.value = false
    }
}
