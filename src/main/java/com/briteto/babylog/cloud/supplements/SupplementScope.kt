/*
 * Bundles the environment, identity, baby id and selection version, and checks them as soon as the
 * object is built.
 */
package com.briteto.babylog.cloud.supplements

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.canonicalId

data class SupplementScope(
    val environment: String,
    val identity: CloudIdentity,
    val babyId: String,
    val selectionVersion: Long,
) {
    init {
        require(environment.isNotBlank())
        // babyId must already equal its canonical form; otherwise require throws
        // IllegalArgumentException.
        require(canonicalId(babyId) == babyId)
        canonicalId(identity.userId)
    }

    override fun toString(): String = "SupplementScope(scope=redacted)"
}
