/*
 * Holds a cloud identity together with one baby id as a single value.
 */
package com.briteto.babylog.cloud.rights

import com.briteto.babylog.cloud.data.CloudIdentity

internal data class PendingStructuredExport(
    val identity: CloudIdentity,
    val babyId: String,
)
