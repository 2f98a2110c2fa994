/*
 * Suspending helper asking the repository to create an invite for this baby with the given role.
 */
package com.briteto.babylog.cloud.family

import com.briteto.babylog.cloud.model.CloudBaby

internal suspend fun createFamilyInvite(repository: FamilyRepository, baby: CloudBaby, role: FamilyRole) {
    repository.createInvite(baby, role)
}
