/*
 * Suspending helper that revokes an invite through the repository, passing on only the invite's
 * id.
 */
package com.briteto.babylog.cloud.family

import com.briteto.babylog.cloud.model.CloudBaby

internal suspend fun revokeFamilyInvite(
    repository: FamilyRepository,
    baby: CloudBaby,
    invite: FamilyInvite
) {
    repository.revokeInvite(baby, invite.id)
}
