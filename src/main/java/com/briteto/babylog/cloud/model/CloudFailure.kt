/*
 * Kinds of cloud failure; each name becomes a CloudException message.
 */
package com.briteto.babylog.cloud.model

enum class CloudFailure {
    VERIFICATION_REQUIRED,
    AUTH_REQUIRED,
    FORBIDDEN,
    NETWORK,
    CONFLICT,
    DUPLICATE_MILESTONE,
    REJECTED,
    SCOPE_RESET,
    CAPACITY,
    INVALID_RESPONSE,
    STORAGE,
}
