/*
 * Asks the repository for the current state of a deletion ticket under the given identity and
 * replaces the receipt state with the answer.
 */
package com.briteto.babylog.cloud.rights

import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.data.CloudIdentity

suspend fun refreshDeletionTicket(
    repository: RightsRepository,
    ticket: AccountDeletionTicket,
    identity: CloudIdentity,
    receipt: MutableState<AccountDeletionTicket?>
) {
    receipt.value = repository.refreshAccountDeletion(ticket.id, identity)
}
