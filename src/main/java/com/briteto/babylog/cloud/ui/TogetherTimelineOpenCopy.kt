/*
 * Binds everything needed to open a copy of a timeline event, so the caller supplies only the
 * event. The constructor captures the baby id, day, zone, baby map and state holders, and invoke
 * forwards them all to openCopy.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherTimelineUiState
import com.briteto.babylog.cloud.together.TogetherUiState
import java.time.LocalDate
import java.time.ZoneId

private class TogetherTimelineOpenCopy(
    private val targetBabyId: String,
    private val togetherState: TogetherUiState,
    private val selectedDay: LocalDate,
    private val zone: ZoneId,
    private val uiStateDelegate: State<TogetherTimelineUiState>,
    private val babiesById: Map<String, CloudBaby>,
    private val scopedLaunchNonceDelegate: MutableState<Long>,
    private val scopedEditorRequestDelegate: MutableState<TogetherScopedEditorRequest?>,
) : (CloudEvent) -> Unit {
    override fun invoke(ev: CloudEvent) {
        // The argument order differs from the field order: targetBabyId follows the state holders,
        // and the event comes last.
        openCopy(togetherState, selectedDay, zone, uiStateDelegate, babiesById, scopedLaunchNonceDelegate, scopedEditorRequestDelegate, targetBabyId, ev)
    }
}
