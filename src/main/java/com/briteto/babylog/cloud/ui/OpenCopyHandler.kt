/*
 * Makes the same openCopy call as the two-argument copy callback, but fixed to one timeline item,
 * so the callback takes just the event. The baby id is read from the item each time it fires,
 * while the day, zone and state holders are captured at construction.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherTimelineAllItem
import com.briteto.babylog.cloud.together.TogetherTimelineUiState
import com.briteto.babylog.cloud.together.TogetherUiState
import java.time.LocalDate
import java.time.ZoneId

private class OpenCopyHandler(
    private val item: TogetherTimelineAllItem,
    private val togetherState: TogetherUiState,
    private val selectedDay: LocalDate,
    private val zone: ZoneId,
    private val uiStateDelegate: State<TogetherTimelineUiState>,
    private val babiesById: Map<String, CloudBaby>,
    private val scopedLaunchNonceDelegate: MutableState<Long>,
    private val scopedEditorRequestDelegate: MutableState<TogetherScopedEditorRequest?>,
) : (CloudEvent) -> Unit {
    /**
     * The item must be a BabyGroup or the cast throws ClassCastException; an old item captured
     * here keeps supplying its own baby id.
     */
    override fun invoke(ev: CloudEvent) {
        openCopy(
            togetherState,
            selectedDay,
            zone,
            uiStateDelegate,
            babiesById,
            scopedLaunchNonceDelegate,
            scopedEditorRequestDelegate,
            (item as TogetherTimelineAllItem.BabyGroup).babyId,
            ev,
        )
    }
}
