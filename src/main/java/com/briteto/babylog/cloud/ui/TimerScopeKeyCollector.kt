/*
 * Turns each CloudState from upstream into a CloudViewModel.TimerScopeKey and passes it straight
 * to the wrapped collector, one key per state with no filtering.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.CloudState
import kotlinx.coroutines.flow.FlowCollector

internal class TimerScopeKeyCollector(
    private val collector: FlowCollector<CloudViewModel.TimerScopeKey>,
) : FlowCollector<CloudState> {
    override suspend fun emit(value: CloudState) {
        // The fifth argument is true only for FORBIDDEN or AUTH_REQUIRED; a null error or any
        // other error gives false.
        collector.emit(
            CloudViewModel.TimerScopeKey(
                value.selectedBabyId,
                value.canWrite,
                value.role,
                value.loading,
                value.error == CloudFailure.FORBIDDEN || value.error == CloudFailure.AUTH_REQUIRED,
                value.requiresVerification,
            ),
        )
    }
}
