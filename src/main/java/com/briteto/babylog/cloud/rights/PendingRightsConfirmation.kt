package com.briteto.babylog.cloud.rights

import com.briteto.babylog.cloud.data.CloudIdentity

/**
 * A pending rights confirmation, tied to the identity it was requested for.
 */
internal data class PendingRightsConfirmation(
    val kind: RightsConfirmation,
    val count: Int,
    val identity: CloudIdentity,
    val babyId: String?,
)
