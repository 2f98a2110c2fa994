/*
 * Lists the three rights actions a confirmation can refer to.
 */
package com.briteto.babylog.cloud.rights

internal enum class RightsConfirmation {
    DELETE_BABY,
    DELETE_ACCOUNT,
    CLEAR_CACHE,
}
