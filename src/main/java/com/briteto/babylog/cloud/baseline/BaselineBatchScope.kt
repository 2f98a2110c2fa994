/*
 * Names where one baby's baseline batch is stored, under an environment and a session; invalid ids
 * or a blank session stop construction.
 */
package com.briteto.babylog.cloud.baseline

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.canonicalId

data class BaselineBatchScope(
    val environment: String,
    val identity: CloudIdentity,
    val babyId: String
) {
    init {
        identity.userId.canonicalId()
        babyId.canonicalId()
        require(identity.sessionId.isNotBlank())
    }
}
