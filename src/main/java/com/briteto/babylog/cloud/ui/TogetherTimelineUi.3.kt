package com.briteto.babylog.cloud.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.records.copyForConfirmation
import com.briteto.babylog.cloud.records.editorKind
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherTimelineController
import com.briteto.babylog.cloud.together.TogetherTimelineUiState
import com.briteto.babylog.cloud.together.TogetherUiState
import com.briteto.babylog.cloud.together.TogetherWriteOutcome
import com.briteto.babylog.cloud.together.TogetherWriter
import com.briteto.babylog.cloud.together.canEditTogetherEvent
import com.briteto.babylog.ui.Haptics
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private fun refreshForZone(controller: TogetherTimelineController, id: ZoneId) = controller.refresh(id)

internal fun showNotice(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    message: String,
) {
    scope.launch {
        // Replaces the visible snackbar at once instead of queueing behind it.
        snackbar.currentSnackbarData?.dismiss()
        snackbar.showSnackbar(message, withDismissAction = true, duration = SnackbarDuration.Short)
    }
}

/**
 * Prefers the timeline state's role, then the session-wide one; an "unknown" role in the first
 * never hides a known role in the second.
 */
private fun effectiveRoleFor(
    together: TogetherUiState,
    state: TogetherTimelineUiState,
    babyId: String,
): String = state.babies[babyId]?.role?.takeIf { it != "unknown" }
    ?: together.babies[babyId]?.role?.takeIf { it != "unknown" }
    ?: "unknown"

/**
 * Throws if babyId is in neither the timeline state nor babies.
 */
internal fun effectiveProfileFor(babies: Map<String, CloudBaby>, state: TogetherTimelineUiState, babyId: String) = state.babies[babyId]?.baby
    ?: babies.getValue(babyId)

internal fun canEdit(
    together: TogetherUiState,
    session: TogetherSession,
    state: TogetherTimelineUiState,
    babies: Map<String, CloudBaby>,
    babyId: String,
    event: CloudEvent,
): Boolean = !together.writing &&
    canEditTogetherEvent(effectiveRoleFor(together, state, babyId), session.identity.userId, event) &&
    HomeTrackingPolicy.enabled(effectiveProfileFor(babies, state, babyId).raw).contains(HomeTrackingPolicy.scope(event.type))

internal fun canCopy(
    together: TogetherUiState,
    state: TogetherTimelineUiState,
    babies: Map<String, CloudBaby>,
    babyId: String,
    event: CloudEvent,
): Boolean = !together.writing &&
    effectiveRoleFor(together, state, babyId) in TogetherWriter.WRITABLE_ROLES &&
    event.editable && !event.deleted &&
    HomeTrackingPolicy.enabled(effectiveProfileFor(babies, state, babyId).raw).contains(HomeTrackingPolicy.scope(event.type))

internal fun openEdit(
    babyNames: Map<String, String>,
    together: TogetherUiState,
    session: TogetherSession,
    state: TogetherTimelineUiState,
    babies: Map<String, CloudBaby>,
    blocked: MutableState<Pair<String, CloudEvent>?>,
    requestNonce: MutableState<Long>,
    editorRequest: MutableState<TogetherScopedEditorRequest?>,
    babyId: String,
    event: CloudEvent,
) {
    // A refused edit records the baby's name and event; babyNames.getValue throws if that name is
    // absent.
    if (!canEdit(together, session, state, babies, babyId, event)) {
        blocked.value = babyNames.getValue(babyId) to event
        return
    }
    // Bumped on every request, so two requests with equal contents can still be told apart.
    requestNonce.value += 1
    editorRequest.value = TogetherScopedEditorRequest(babyId, editorKind(event), event, false)
}

internal fun openCopy(
    together: TogetherUiState,
    selectedDate: LocalDate,
    zoneId: ZoneId,
    state: TogetherTimelineUiState,
    babies: Map<String, CloudBaby>,
    requestNonce: MutableState<Long>,
    editorRequest: MutableState<TogetherScopedEditorRequest?>,
    babyId: String,
    event: CloudEvent,
) {
    // Unlike openEdit, a refused copy does nothing at all.
    if (!canCopy(together, state, babies, babyId, event)) return
    val draft = copyForConfirmation(
        source = event,
        selectedDate = selectedDate,
        now = Instant.now(),
        zoneId = zoneId,
        visibleEvents = state.babies[babyId]?.events ?: together.babies[babyId]?.events.orEmpty(),
    )
    requestNonce.value += 1
    // The copy opens as a new record (existing is null), prefilled from the draft.
    editorRequest.value = TogetherScopedEditorRequest(
        babyId = babyId,
        kind = draft.type,
        existing = null,
        copyMode = false,
        initialData = draft.data,
        initialTimestamp = draft.timestamp,
        initialNotes = draft.notes,
    )
}

internal fun requestDelete(
    together: TogetherUiState,
    session: TogetherSession,
    state: TogetherTimelineUiState,
    babies: Map<String, CloudBaby>,
    pending: MutableState<Pair<String, CloudEvent>?>,
    babyId: String,
    event: CloudEvent,
) {
    // Only events that could be edited are queued for delete confirmation.
    if (canEdit(together, session, state, babies, babyId, event)) pending.value = babyId to event
}

internal fun showUndoForDeleted(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    model: CloudViewModel,
    haptics: Haptics,
    babyId: String,
    deleted: CloudEvent,
    message: String,
) {
    scope.launch {
        // Closes any visible snackbar first; otherwise this one would wait in the host's queue
        // behind it.
        snackbar.currentSnackbarData?.dismiss()
        val result = snackbar.showSnackbar(
            message,
            actionLabel = "撤销",
            withDismissAction = true,
            duration = SnackbarDuration.Long,
        )
        // Only the undo action restores; a timeout or dismissal leaves the deletion in place.
        if (result != SnackbarResult.ActionPerformed) return@launch
        // An event not yet marked deleted is restored with its version bumped
        val operation = if (deleted.deleted) {
            deleted
        } else {
            CloudEvent(
                deleted.raw.toMutableMap().apply {
                    // For example, version 3 is sent back as version 4.
                    this["version"] = JsonPrimitive(deleted.version + 1)
                }.let(::JsonObject),
            )
        }
        when (val outcome = model.together.writer.restoreSingle(babyId, operation)) {
            is TogetherWriteOutcome.Confirmed -> {
                haptics.confirm()
                showNotice(
                    scope,
                    snackbar,
                    if (outcome.refreshPendingNotice) "已保存，正在更新显示" else "已恢复记录",
                )
            }
            is TogetherWriteOutcome.Failed -> showNotice(scope, snackbar, outcome.message)
            is TogetherWriteOutcome.Conflict -> showNotice(scope, snackbar, outcome.message)
            // No notice once the session has ended.
            TogetherWriteOutcome.SessionEnded -> Unit
        }
    }
}
