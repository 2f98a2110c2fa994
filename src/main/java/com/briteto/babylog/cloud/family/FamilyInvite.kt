/*
 * Holds a family invite decoded from a JSON row, normalizing both ids with canonicalId and parsing
 * the expiry instant; any missing required field makes decode throw.
 */
package com.briteto.babylog.cloud.family

import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import java.time.Instant
import kotlinx.serialization.json.JsonObject

data class FamilyInvite(
    val id: String,
    val babyId: String,
    val code: String,
    val role: FamilyRole,
    val expiresAt: Instant,
) {
    /**
     * Keeps the invite code out of logs and any other string output.
     */
    override fun toString(): String = "FamilyInvite(contents=redacted)"
    companion object {
        fun decode(row: JsonObject) = FamilyInvite(
            requireNotNull(row.text("id")).canonicalId(),
            requireNotNull(row.text("baby_id")).canonicalId(),
            requireNotNull(row.text("code")),
            FamilyRole.decode(row.text("role")),
            parseCloudInstant(requireNotNull(row.text("expires_at"))),
        )
    }
}
