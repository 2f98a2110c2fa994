/*
 * Caches the fresh babies as one JSON array string, built from each baby's raw element, keyed by
 * the token's user.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.model.CloudBaby

import kotlin.jvm.internal.Ref

import kotlinx.serialization.json.JsonArray

internal suspend fun CloudRepository.saveFreshBabies(
    fresh: List<CloudBaby>,
    captured: Ref.ObjectRef<CloudRepository.Token>,
) {
    val raw = JsonArray(fresh.map { it.raw }).toString()
    // Writes only when the cached string differs, so an unchanged list causes no save.
    if (cache.account(environment, captured.element.identity.userId) != raw) {
        cache.saveAccount(environment, captured.element.identity.userId, raw)
    }
}
