/*
 * Holds a paused nursing timer state together with a core event draft.
 */
package com.briteto.babylog.cloud.records

import com.briteto.babylog.cloud.model.CoreEventDraft

data class CompletedNursingTimer(
    val paused: NursingTimerState,
    val draft: CoreEventDraft,
)
