/*
 * Holds one family load result; inviting is offered only to owners or admins while no member rows
 * exist, matching createInvite.
 */
package com.briteto.babylog.cloud.family

data class FamilySnapshot(
    val babyId: String,
    val actorId: String,
    val role: FamilyRole,
    val members: List<FamilyMember>,
    val invite: FamilyInvite?,
    val entitlement: FamilyEntitlement,
) { val canInvite: Boolean get() = role.canManageFamily && members.isEmpty() }
