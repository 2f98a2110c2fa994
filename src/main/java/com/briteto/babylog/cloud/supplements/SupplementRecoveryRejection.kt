/*
 * Pairs a cloud error with the plan operation involved, when that operation is known.
 */
package com.briteto.babylog.cloud.supplements

import com.briteto.babylog.cloud.model.CloudException

internal data class SupplementRecoveryRejection(
    val error: CloudException,
    val operation: SupplementPlanOperation?,
)
