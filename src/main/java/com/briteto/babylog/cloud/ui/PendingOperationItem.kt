package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.offline.OfflinePendingSummary

/** One card per pending offline operation, disabled while the cloud state is loading. */
internal fun LazyListScope.pendingOperationItems(
    pendingSummaries: List<OfflinePendingSummary>,
    model: CloudViewModel,
    state: CloudState,
) {
    // Every card gets the same loading flag, so all cards are disabled together while the state
    // loads.
    items(pendingSummaries) { summary ->
        PendingOperationCard(summary, model, state.loading)
    }
}
