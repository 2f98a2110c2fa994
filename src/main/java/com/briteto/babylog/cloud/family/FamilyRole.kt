/*
 * Maps role wire strings to roles with display labels and derives permissions from the role.
 * Owners and admins manage the family and may change any event. Caregivers may add events but
 * change only the events they recorded, and only the owner may edit the profile.
 */
package com.briteto.babylog.cloud.family

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.text

enum class FamilyRole(val wire: String, val label: String) {
    OWNER("owner", "所有者"), ADMIN("admin", "管理员"), CAREGIVER("caregiver", "照护者"), VIEWER("viewer", "只读成员"), UNKNOWN("unknown", "家庭成员");
    val canAddEvent: Boolean get() = this in setOf(OWNER, ADMIN, CAREGIVER)
    val canManageFamily: Boolean get() = this == OWNER || this == ADMIN
    val canEditProfile: Boolean get() = this == OWNER
    fun canMutateEvent(userId: String, event: CloudEvent) = when (this) {
        OWNER, ADMIN -> true
        CAREGIVER -> event.raw.text("recorded_by_user_id")?.equals(userId, true) == true
        else -> false
    }

    /**
     * The owner may manage any role, while an admin may manage only caregivers and viewers,
     * because && binds tighter than ||.
     */
    fun canManage(target: FamilyRole) = this == OWNER || this == ADMIN && target in setOf(CAREGIVER, VIEWER)

    companion object {
        // The "member" wire value is treated as ADMIN; unknown values become UNKNOWN.
        fun decode(value: String?) = if (value == "member") ADMIN else entries.firstOrNull { it.wire == value } ?: UNKNOWN
    }
}
