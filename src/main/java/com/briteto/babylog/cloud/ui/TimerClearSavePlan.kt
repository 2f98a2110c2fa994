package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.records.NursingTimerSaveTarget

/**
 * What a saved record needs to clear the nursing timer it came from: the saved id and draft, the
 * edited original (none for a new record) and the timer that was used.
 */
internal data class TimerClearSavePlan(
    val eventId: String,
    val draft: CoreEventDraft,
    val original: CloudEvent?,
    val target: NursingTimerSaveTarget?,
)
