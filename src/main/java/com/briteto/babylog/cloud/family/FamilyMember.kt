/*
 * Decodes a membership row into a member: both ids are normalized with canonicalId, the role is
 * decoded, and a blank relationship falls back to a fixed default label.
 */
package com.briteto.babylog.cloud.family

import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.text
import kotlinx.serialization.json.JsonObject

data class FamilyMember(
    val babyId: String,
    val userId: String,
    val role: FamilyRole,
    val relationship: String,
) {
    val label: String get() = relationship.ifBlank { "家庭成员" }

    companion object {
        fun decode(row: JsonObject): FamilyMember {
            // A missing baby_id or user_id makes requireNotNull throw IllegalArgumentException, so
            // no partial member is built.
            val babyId = requireNotNull(row.text("baby_id")).canonicalId()
            val userId = requireNotNull(row.text("user_id")).canonicalId()
            return FamilyMember(babyId, userId, FamilyRole.decode(row.text("role")), row.text("relationship").orEmpty())
        }
    }
}
