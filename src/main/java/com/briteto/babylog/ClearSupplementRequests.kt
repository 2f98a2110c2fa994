/*
 * Clears one baby's supplement requests in the configured cloud environment, off the main thread.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearSupplementRequests(
    app: BabyLogApplication,
    baby: String,
    actor: CloudIdentity,
    current: () -> Boolean,
) {
    withContext(Dispatchers.IO) {
        // Checked after switching to the IO dispatcher, so a stale caller clears nothing.
        if (!current()) return@withContext
        app.supplementRequests.clearBaby(app.cloudConfig.environmentId, actor, baby)
    }
}
