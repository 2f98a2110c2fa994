package com.briteto.babylog.cloud.rights

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun prepareExportFile(
    context: Context,
    uri: Uri,
    notice: (String?) -> Unit,
    error: (String?) -> Unit,
) {
    try {
        // NonCancellable lets the removal of the created file finish even if the calling scope is
        // cancelled, so the user is not left with a half-created file.
        withContext(Dispatchers.IO + NonCancellable) {
            abortExport(context, uri)
        }
        notice(
            "导出已取消：登录或宝宝选择发生变化，请重新选择导出。")
    } catch (_: Exception) {
        error("导出未完成。请到刚才选择的位置删除创建的文件，再重试。")
    }
}
