package com.briteto.babylog.cloud.supplements

import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure

private suspend fun FreeSupplementsController.applyUndo(
    undo: SupplementUndo,
    scope: SupplementScope,
) {
    if (undo.wasCreated) {
        // A created event is undone by deleting it; fall back to loading it when not uniquely cached.
        val event = records.state.value.events.singleOrNull { event -> event.id == undo.eventId }
            ?: records.loadEventDetails(undo.eventId)
            ?: throw CloudException(CloudFailure.CONFLICT)
        // Loading may suspend while the scope changes, so a stale scope never deletes.
        if (!isCurrent(scope)) return
        if (!records.deleteExact(event)) {
            // Uses the repository's reported error, or CONFLICT when it reports none.
            throw CloudException(records.state.value.error ?: CloudFailure.CONFLICT)
        }
    } else {
        // A deleted event is undone by restoring it.
        val event = records.state.value.deletedEvents.singleOrNull { event -> event.id == undo.eventId }
            ?: records.loadEventDetails(undo.eventId)
            ?: throw CloudException(CloudFailure.CONFLICT)
        if (!isCurrent(scope)) return
        if (!records.restoreExact(event)) {
            throw CloudException(records.state.value.error ?: CloudFailure.CONFLICT)
        }
    }
    // Re-checked after the write so a stale scope never clears the error or notifies.
    if (!isCurrent(scope)) return
    mutableState.value = mutableState.value.copy(error = null)
    remindersChanged()
}
