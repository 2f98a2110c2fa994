/*
 * Adapts the controller's current scope to a lookup that takes an identity and cloud state, and
 * ignores both.
 */
package com.briteto.babylog.cloud.supplements

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudState

internal fun currentScopeProvider(
    controller: FreeSupplementsController,
): suspend (CloudIdentity, CloudState) -> SupplementScope? = { _, _ ->
    controller.currentScope()
}
