/*
 * Failure kinds that a FamilyException carries.
 */
package com.briteto.babylog.cloud.family

enum class FamilyFailure {
    LIMIT, FORBIDDEN, INVALID_INPUT, INVITE_INVALID, NETWORK, UNAVAILABLE, INVALID_RESPONSE, CONFLICT
}
