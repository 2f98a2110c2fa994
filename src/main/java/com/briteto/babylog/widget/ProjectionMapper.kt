/*
 * Reduces each CloudState to a RepoProjectionKey that holds only the fields the widget projection
 * depends on, then passes it to the wrapped collector. One key is emitted per state, in upstream
 * order.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudState

import kotlinx.coroutines.flow.FlowCollector

internal class ProjectionMapper(
    private val collector: FlowCollector<WidgetRefreshCoordinator.RepoProjectionKey>,
) : FlowCollector<CloudState> {
    override suspend fun emit(state: CloudState) {
        // The selected baby and the open sleep are turned into strings from their raw values.
        // Pending operations are reduced to id and state-name pairs. A selectedBabyId that matches
        // no entry in babies yields null.
        collector.emit(
            WidgetRefreshCoordinator.RepoProjectionKey(
                state.selectedBabyId,
                state.babies.firstOrNull { it.id == state.selectedBabyId }?.raw?.toString(),
                state.babies.map(CloudBaby::id),
                state.events,
                state.deletedEvents,
                state.pendingOperations.map { it.id to it.state.name },
                state.openSleep?.raw?.toString(),
                state.openSleepKnown,
                state.hasMore,
                state.loadedFrom,
                state.loading,
                state.requiresVerification,
                state.canWrite,
                state.windowIndex,
                state.error,
            ),
        )
    }
}
