/*
 * Builds a suspend action that hands two steps to storage in order: the account write-if-changed,
 * then the row snapshot save.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.offline.CloudWindowEntity

internal fun CloudRepository.requireAccessSave(
    fresh: List<CloudBaby>,
    token: CloudRepository.Token,
    verifiedWindow: CloudWindowEntity,
): suspend () -> Unit = {
    storage(requireAccessSaveFreshAccountIfChanged(fresh, token))
    storage {
        // rows.values is read only when this block runs, so the saved list reflects rows at that
        // moment.
        cache.save(
            offlineScope(token),
            rows.values.toList(),
            verifiedWindow,
        )
    }
}
