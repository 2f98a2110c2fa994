/*
 * Provides the confirm button of the resolution dialog, which applies the chosen resolution to the
 * reviewed snapshot.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.briteto.babylog.cloud.offline.OfflinePendingSummary

@Composable
internal fun ResolutionButton(
  choice: Resolution,
  busy: Boolean,
  model: CloudViewModel,
  snapshot: OfflinePendingSummary,
  confirming: MutableState<Resolution?>,
) {
  // The choice is cleared first, which closes the dialog before the view model call runs.
  TextButton(
    onClick = {
      confirming.value = null
      when (choice) {
        Resolution.SERVER -> model.useServer(snapshot.id)
        // This passes the cloud version the user saw, or null if the snapshot had none.
        Resolution.MINE -> model.useMine(snapshot.id, snapshot.remote?.version)
        Resolution.DISCARD -> model.discard(snapshot.id)
      }
    },
    enabled = !busy,
  ) {
    Text("确认")
  }
}
