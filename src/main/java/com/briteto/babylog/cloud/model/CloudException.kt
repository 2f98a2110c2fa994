/*
 * Exception that carries a cloud failure kind and an optional rejection code, using the failure
 * name as its message.
 */
package com.briteto.babylog.cloud.model

internal class CloudException(
    val failure: CloudFailure,
    val rejectionCode: CloudRejectionCode? = null,
) : Exception(failure.name)
