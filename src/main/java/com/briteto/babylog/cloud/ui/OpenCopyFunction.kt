/*
 * Binds openCopy to a fixed timeline context (selected day, zone, baby lookup and the two editor
 * state holders) and yields a (babyId, event) callback. Unlike the item-bound copy handler, the
 * caller chooses the baby, so one instance can serve events from any baby.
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

private class OpenCopyFunction(
    private val togetherState: TogetherUiState,
    private val selectedDay: LocalDate,
    private val zone: ZoneId,
    private val uiStateDelegate: State<TogetherTimelineUiState>,
    private val babiesById: Map<String, CloudBaby>,
    private val scopedLaunchNonceDelegate: MutableState<Long>,
    private val scopedEditorRequestDelegate: MutableState<TogetherScopedEditorRequest?>,
) : (String, CloudEvent) -> Unit {
    /**
     * The nonce and request are passed as MutableState holders rather than their current values,
     * so openCopy works on the live states at call time.
     */
    override fun invoke(babyId: String, event: CloudEvent) {
        openCopy(
            togetherState,
            selectedDay,
            zone,
            uiStateDelegate,
            babiesById,
            scopedLaunchNonceDelegate,
            scopedEditorRequestDelegate,
            babyId,
            event,
        )
    }
}
