/*
 * Returns the selected baby id, with the lookup run through storage.
 */
package com.briteto.babylog.cloud.data

internal suspend fun CloudRepository.savedBabyId(active: CloudRepository.Token): String? =
    storage { selectedBabyId(active) }
