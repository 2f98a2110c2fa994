/*
 * Builds a logout warning about unsynced edits and a running nursing timer.
 */
package com.briteto.babylog.cloud.ui

fun logoutWarning(pendingCount: Int, hasNursingTimer: Boolean): String? {
    val parts = buildList {
        if (pendingCount > 0) add("还有 $pendingCount 项修改未同步，退出后会丢弃。")
        if (hasNursingTimer) add("亲喂计时正在进行，退出后会停止且不会保存。")
    }
    // Null when neither applies; two warnings get a blank line between them.
    return parts.takeIf { it.isNotEmpty() }?.joinToString("\n\n")
}
