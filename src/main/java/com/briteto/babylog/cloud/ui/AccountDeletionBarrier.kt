/*
 * Runs an account-deletion request for one fixed identity inside the repository's rights barrier
 * and returns its receipt.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.rights.AccountDeletionReceipt

internal class AccountDeletionBarrier(
    private val model: CloudViewModel,
    private val identity: CloudIdentity,
) : suspend (Int) -> AccountDeletionReceipt {
    override suspend fun invoke(i: Int): AccountDeletionReceipt =
        model.repository.withRightsBarrier(identity, null, i) {
            model.rights.requestAccountDeletion("0.7.1", expectedIdentity = identity)
        }
}
