/*
 * Clears the offline cache scope for one baby under this environment and the captured token's
 * user.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.offline.OfflineScope

import kotlin.jvm.internal.Ref

internal suspend fun CloudRepository.clearBabyScope(captured: Ref.ObjectRef<CloudRepository.Token>, babyId: String) {
    cache.clearScope(OfflineScope(environment, captured.element.identity.userId, babyId))
}
