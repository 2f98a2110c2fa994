/*
 * Isolates cached offline data after a permission denial. When the token names a baby, only that
 * baby's scope is isolated; otherwise the whole account is isolated.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.offline.CloudIsolationEntity
import com.briteto.babylog.cloud.offline.OfflineScope

internal suspend fun CloudRepository.handlePermissionDenied(
    captured: CloudRepository.Token,
    denial: CloudRepository.PermissionDenied?,
) {
    if (captured.babyId != null) {
        // The reason is "readback" or "permission", taken from the denial. A null denial gives
        // "ambiguous" and no operation id.
        cache.isolateScope(
            offlineScope(captured),
            denial?.let { if (it.isReadback) "readback" else "permission" } ?: "ambiguous",
            denial?.operationId,
        )
    } else {
        // Without a baby in scope, isolate the whole account and every isolated baby scope of it.
        cache.isolateAccount(environment, captured.identity.userId)
        cache.isolations(environment, captured.identity.userId).forEach { isolation: CloudIsolationEntity ->
            cache.isolateScope(OfflineScope(environment, captured.identity.userId, isolation.babyId), "ambiguous")
        }
    }
}
