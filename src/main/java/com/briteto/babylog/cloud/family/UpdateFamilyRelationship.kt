/*
 * Suspending helper that saves a member's relationship text through the repository for the given
 * baby.
 */
package com.briteto.babylog.cloud.family

import androidx.compose.runtime.MutableState

import com.briteto.babylog.cloud.model.CloudBaby

internal suspend fun updateFamilyRelationship(
    repository: FamilyRepository,
    baby: CloudBaby,
    member: FamilyMember,
    relationship: MutableState<String>
) {
    // The state's value is read once, at call time, so later edits are not sent.
    repository.updateRelationship(baby, member, relationship.value)
}
