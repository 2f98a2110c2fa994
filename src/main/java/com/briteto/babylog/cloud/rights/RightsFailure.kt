/*
 * Lists the failure kinds a RightsException carries; each name also becomes the exception message.
 */
package com.briteto.babylog.cloud.rights

enum class RightsFailure {
    AUTH_REQUIRED,
    FORBIDDEN,
    NETWORK,
    UNAVAILABLE,
    INVALID_RESPONSE,
    OUTPUT,
    CLEANUP,
    CAPACITY,
    STORAGE,
    SCOPE_CHANGED,
    CHANGED_DURING_EXPORT,
}
