/*
 * Optional detail code that a CloudException can carry alongside its failure kind.
 */
package com.briteto.babylog.cloud.model

internal enum class CloudRejectionCode {
    MEDICATION_RANGE,
}
