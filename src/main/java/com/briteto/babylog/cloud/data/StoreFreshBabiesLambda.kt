/*
 * Runs saveFreshBabies inside storage, passing the fresh list and captured token through
 * unchanged.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.model.CloudBaby

import kotlin.jvm.internal.Ref

internal suspend fun CloudRepository.storeFreshBabies(
    fresh: List<CloudBaby>,
    captured: Ref.ObjectRef<CloudRepository.Token>,
) {
    storage { saveFreshBabies(fresh, captured) }
}
