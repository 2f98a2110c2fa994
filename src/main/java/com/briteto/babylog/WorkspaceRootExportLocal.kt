/*
 * Starts a local export of the stored baby by asking the user for a save location named with
 * today's date.
 */
package com.briteto.babylog

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.time.LocalDate

suspend fun MainActivity.workspaceRootExportLocal(
    exportDestination: ManagedActivityResultLauncher<String, Uri?>,
    message: MutableState<String?>,
    localExportBaby: MutableState<String?>
) {
    val baby = app.database.dao().baby()
    if (baby == null) {
        // Without a stored baby, only a message is set and no picker opens.
        message.value = "还没有本机宝宝资料可导出。"
    } else {
        // The id is set before launch; if launch throws, it is cleared again and an error message
        // is shown.
        localExportBaby.value = baby.id
        try {
            exportDestination.launch("BabyLog-local-${LocalDate.now()}.json")
        } catch (e: Exception) {
            localExportBaby.value = null
            message.value = "无法打开保存位置，请重试。"
        }
    }
}
