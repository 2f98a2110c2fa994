package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.records.NursingTimerSaveTarget

/**
 * A save the repository has accepted: its event id and draft, the edited original (null for a new
 * record) and the nursing timer it was taken from, which the repository then clears.
 */
data class TimerClearSavePlan(
    val eventId: String,
    val draft: CoreEventDraft,
    val original: CloudEvent?,
    val target: NursingTimerSaveTarget?,
)
