/*
 * Suspending helper that hands the baby, member and new role straight to the repository's
 * changeRole.
 */
package com.briteto.babylog.cloud.family

import com.briteto.babylog.cloud.model.CloudBaby

internal suspend fun changeFamilyRole(
    repository: FamilyRepository,
    baby: CloudBaby,
    member: FamilyMember,
    role: FamilyRole
) {
    repository.changeRole(baby, member, role)
}
