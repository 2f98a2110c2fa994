/*
 * For each string in files, runs five cleanup steps through cleanupAll, all sharing one identity
 * check.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity

internal suspend fun BabyLogApplication.cleanupIdentityStrings(
    identity: CloudIdentity,
    files: List<String>,
) {
    files.forEach { content ->
        val current = { isCurrent(identity) }
        cleanupAll(
            { cleanupJson(content, videoJson(), "uri", current) },
            { cleanupJson(content, reminderJson(), "alarmKey", current) },
            { cleanupJson(content, reminderCenterJson(), "alarmKey", current) },
            { cleanupJson(content, exportJson(), "uri", current) },
            { cleanupExports(content, current) },
        )
    }
}
