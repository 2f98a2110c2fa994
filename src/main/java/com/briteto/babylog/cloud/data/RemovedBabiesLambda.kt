/*
 * Clears the offline scope of each removed baby id, making one storage call per id.
 */
package com.briteto.babylog.cloud.data

import kotlin.jvm.internal.Ref

internal suspend fun CloudRepository.clearRemovedBabies(
    removed: Set<String>,
    captured: Ref.ObjectRef<CloudRepository.Token>,
) {
    removed.forEach { storage { clearBabyScope(captured, it) } }
}
