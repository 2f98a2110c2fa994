/*
 * Draws the supplements subpage by wrapping SupplementWorkspaceContent in a RefreshableBox, with
 * no state or logic of its own. It only forwards the caller's state holders, callbacks, coroutine
 * scope and view model, and hands the same refresh callback to both the box and the content.
 */
package com.briteto.babylog.cloud.supplements

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.ui.CloudViewModel
import com.briteto.babylog.reminders.RemindersState
import com.briteto.babylog.ui.RefreshableBox
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

// Subpage body: the supplements section wrapped in a pull-to-refresh box.
@Composable
internal fun ColumnScope.SupplementWorkspace(
    feature: State<SupplementsUiState>,
    section: MutableState<String>,
    controller: FreeSupplementsController,
    refresh: () -> Unit, onTemporary: () -> Unit,
    adding: MutableState<Boolean>, editingId: MutableState<String?>,
    reminderBusy: MutableState<Boolean>, reminderError: MutableState<String?>,
    reminderState: State<RemindersState>, requestPermission: () -> Unit,
    coroutineScope: CoroutineScope, model: CloudViewModel,
    reminderRevision: MutableIntState,
    shared: State<CloudState>,
    now: MutableState<Instant>
) {
    // Reading feature.value here subscribes this composable, so the loading flag given to the box
    // follows SupplementsUiState.loading on each update.
    RefreshableBox(feature.value.loading, refresh, Modifier.fillMaxSize()) {
        // Arguments are positional in the content function's order, which differs from this one's
        // (feature comes after editingId), so signature changes must be matched here.
        SupplementWorkspaceContent(section, controller, refresh, onTemporary, adding, editingId, feature, reminderBusy, reminderError, reminderState, requestPermission, coroutineScope, model, reminderRevision, shared, now)
    }
}
