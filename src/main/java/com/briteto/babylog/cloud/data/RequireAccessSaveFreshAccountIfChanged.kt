package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.model.CloudBaby
import kotlinx.serialization.json.JsonArray

/**
 * The account is stored as one JSON array of each baby's raw value; an empty list gives "[]".
 */
internal fun CloudRepository.requireAccessSaveFreshAccountIfChanged(
    fresh: List<CloudBaby>,
    token: CloudRepository.Token,
): suspend () -> Unit = {
    val freshAccount = JsonArray(fresh.map { it.raw }).toString()
    // Only write the account when it differs from the cached copy.
    if (cache.account(environment, token.identity.userId) != freshAccount) {
        cache.saveAccount(environment, token.identity.userId, freshAccount)
    }
}
