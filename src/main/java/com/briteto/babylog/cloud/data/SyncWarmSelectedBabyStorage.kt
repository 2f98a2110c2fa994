/*
 * Wraps the save of the expected token's baby id in the repository's storage block.
 */
package com.briteto.babylog.cloud.data

internal suspend fun CloudRepository.syncWarmSelectedBabyStorage(
    expected: CloudRepository.Token
) = storage { saveWarmSelectedBaby(expected) }
