/*
 * Models the medication section's display states: not loaded, a checklist of due supplement plans
 * with completion data, or a pending update.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.supplements.SupplementPlan

internal sealed interface TogetherMedicationPresentation {
    data object NotLoaded : TogetherMedicationPresentation
    data class Checklist(
        val orderedDue: List<SupplementPlan>,
        val completedPlanIds: Set<String>,
        val takenEvents: Map<String, CloudEvent> = emptyMap(),
    ) : TogetherMedicationPresentation

    data object PendingUpdate : TogetherMedicationPresentation
}
