/*
 * Wraps a CloudState flow so that each collection creates a new ProjectionMapper, which re-emits
 * every state as a RepoProjectionKey.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.model.CloudState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProjectionFlow(
    private val upstream: Flow<CloudState>,
) : Flow<WidgetRefreshCoordinator.RepoProjectionKey> {
    override suspend fun collect(
        collector: FlowCollector<WidgetRefreshCoordinator.RepoProjectionKey>,
    ) {
        upstream.collect(ProjectionMapper(collector))
    }
}
