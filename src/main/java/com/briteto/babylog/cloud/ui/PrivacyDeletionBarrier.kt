/*
 * Deletes one baby's data inside the repository's rights barrier for a fixed identity, passing the
 * same id to both the barrier and the deletion.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.rights.BabyDeletionReceipt

internal class PrivacyDeletionBarrier(
    private val model: CloudViewModel,
    private val identity: CloudIdentity,
) : suspend (String, Int) -> BabyDeletionReceipt {
    override suspend fun invoke(id: String, i: Int): BabyDeletionReceipt =
        model.repository.withRightsBarrier(identity, id, i) {
            model.rights.deleteBaby(id, identity)
        }
}
