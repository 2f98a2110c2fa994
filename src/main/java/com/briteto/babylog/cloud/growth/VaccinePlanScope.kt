/*
 * Holds the identity, baby id and selection version that scope vaccine plan work.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.canonicalId

data class VaccinePlanScope(
    val identity: CloudIdentity,
    val babyId: String,
    val selectionVersion: Long = 0,
) {
    init {
        // Rejects any baby id that is not already in canonical form.
        require(canonicalId(babyId) == babyId)
        canonicalId(identity.userId)
    }
}
