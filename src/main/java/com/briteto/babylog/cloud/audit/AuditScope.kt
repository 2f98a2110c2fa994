/*
 * Groups a cloud identity, a baby id and a selection version, and validates the ids at
 * construction.
 */
package com.briteto.babylog.cloud.audit

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.canonicalId

data class AuditScope(
    val identity: CloudIdentity,
    val babyId: String,
    val selectionVersion: Long,
) {
    init {
        canonicalId(identity.userId)
        // babyId must already be in canonical form, or require throws IllegalArgumentException.
        require(canonicalId(babyId) == babyId)
    }
}
