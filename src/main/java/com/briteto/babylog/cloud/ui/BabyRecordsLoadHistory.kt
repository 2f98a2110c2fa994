/*
 * Starts loading growth history only when online, verified and no load is already running.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudState

internal fun babyRecordsLoadHistory(state: CloudState, model: CloudViewModel) {
    if (!state.offline && !state.requiresVerification && !model.freeGrowth.history.value.loading) model.freeGrowth.loadHistory()
}
