/*
 * Wraps the selected-baby write for the given id in the repository's storage block.
 */
package com.briteto.babylog.cloud.data

internal suspend fun CloudRepository.selectBabyStorage(token: CloudRepository.Token, id: String) =
    storage { saveSelectedBabyWrite(token, id) }
